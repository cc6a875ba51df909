/*
 * Takes the config file as a parameter, so it can be used for any messages file. It checks only
 * that the top-level messages key is a section; the message keys inside are not inspected.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class MessagesConfigValidator {
    private MessagesConfigValidator() {
    }

    static void validate(ConfigFile file, YamlConfiguration config, List<String> errors) {
        if (config.getConfigurationSection("messages") == null) {
            errors.add(ValidationSupport.loc(file, "messages") + " must be a section");
        }
    }
}
