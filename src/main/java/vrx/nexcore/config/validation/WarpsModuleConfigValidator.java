/*
 * Checks the warps module: a non-blank default category, a default order from -100000 to 100000,
 * one of four ordering modes, a warmup duration, the cancel and economy flags, and a vertical
 * search of 0 to 64. Every key is required.
 */
package vrx.nexcore.config.validation;

import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class WarpsModuleConfigValidator implements ModuleSectionValidator {

    @Override
    public String moduleId() {
        return "warps";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.warps.default-category", false, errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.warps.default-order", -100000, 100000, errors);
        // Matching is done on the lowercased value, so "NAME" is accepted as "name".
        ValidationSupport.enumString(ConfigFile.MODULES, config, "modules.warps.ordering", Set.of("sort-order", "name", "category", "updated"), errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.warps.teleport-warmup", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.warps.cancel-on-movement", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.warps.cancel-on-damage", errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.warps.safe-teleport.vertical-search", 0, 64, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.warps.economy-costs.enabled", errors);
    }
}
