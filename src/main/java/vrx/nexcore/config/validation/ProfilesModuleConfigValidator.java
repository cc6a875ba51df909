/*
 * Checks the modules.profiles section: the server id, the playtime flush interval as a duration,
 * the status length limit from 1 to 64, and the custom statuses list. Each problem is appended to
 * the caller's errors list.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class ProfilesModuleConfigValidator implements ModuleSectionValidator {
    @Override
    public String moduleId() {
        return "profiles";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.profiles.server-id", false, errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.profiles.playtime-flush-interval", errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.profiles.status-max-length", 1, 64, errors);
        ValidationSupport.stringList(ConfigFile.MODULES, config, "modules.profiles.custom-statuses", errors);
    }
}
