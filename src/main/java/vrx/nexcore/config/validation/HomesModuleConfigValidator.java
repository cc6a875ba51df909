/*
 * Checks the homes module's limits, teleport timings, cancel flags and safe-teleport search depth.
 * It runs only when modules.homes.enabled is true.
 */
package vrx.nexcore.config.validation;

import static vrx.nexcore.config.ConfigFile.MODULES;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

final class HomesModuleConfigValidator implements ModuleSectionValidator {
    @Override
    public String moduleId() {
        return "homes";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        // The default limit may be 0, but the permission-based ceiling must be at least 1. Both
        // top out at 100000, and the vertical search is limited to 0..64.
        ValidationSupport.integer(MODULES, config,"modules.homes.default-limit", 0, 100000, errors);
        ValidationSupport.integer(MODULES, config,"modules.homes.maximum-permission-limit", 1, 100000, errors);
        ValidationSupport.duration(MODULES, config,"modules.homes.teleport-warmup", errors);
        ValidationSupport.duration(MODULES, config,"modules.homes.cooldown", errors);
        ValidationSupport.bool(MODULES, config,"modules.homes.cancel-on-movement", errors);
        ValidationSupport.bool(MODULES, config,"modules.homes.cancel-on-damage", errors);
        ValidationSupport.integer(MODULES, config,"modules.homes.safe-teleport.vertical-search", 0, 64, errors);
    }
}
