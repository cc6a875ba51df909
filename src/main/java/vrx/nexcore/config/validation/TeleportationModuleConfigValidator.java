/*
 * Checks the teleportation module. Four timing keys must be valid duration strings, the two cancel
 * flags must be booleans, and vertical search must be an integer from 0 to 64. Every key is
 * required.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class TeleportationModuleConfigValidator implements ModuleSectionValidator {

    @Override
    public String moduleId() {
        return "teleportation";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.teleportation.request-expiry", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.teleportation.request-spam-cooldown", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.teleportation.warmup", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.teleportation.cooldown", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.teleportation.cancel-on-movement", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.teleportation.cancel-on-damage", errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.teleportation.safe-teleport.vertical-search", 0, 64, errors);
    }
}
