/*
 * Checks the modules.placeholder-api section. It validates the server id as a string and three
 * timing keys through the shared duration check, and appends each failure to the caller's errors
 * list in call order.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class PlaceholderApiModuleConfigValidator implements ModuleSectionValidator {
    @Override
    public String moduleId() {
        // Matches the modules.placeholder-api prefix used by every path below.
        return "placeholder-api";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.placeholder-api.server-id", false, errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.placeholder-api.player-cache-ttl", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.placeholder-api.global-cache-ttl", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.placeholder-api.runtime-refresh", errors);
    }
}
