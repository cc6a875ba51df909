/*
 * Validates the optional items map of a reward entry. The playtime-rewards validator calls it once
 * for each milestone.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class RewardConfigValidationSupport {
    private RewardConfigValidationSupport() {
    }

    /**
     * Returns without adding an error when path has no section, so items may be left out. Each
     * child key is one item and is checked for material, an amount from 1 to 64, name and lore,
     * always reported against ConfigFile.MODULES.
     */
    static void validateItems(YamlConfiguration config, String path, List<String> errors) {
        ConfigurationSection section = config.getConfigurationSection(path);
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String ip = path + "." + key + ".";
            ValidationSupport.optionalMaterial(ConfigFile.MODULES, config, ip + "material", errors);
            ValidationSupport.integer(ConfigFile.MODULES, config, ip + "amount", 1, 64, errors);
            ValidationSupport.string(ConfigFile.MODULES, config, ip + "name", true, errors);
            ValidationSupport.stringList(ConfigFile.MODULES, config, ip + "lore", errors);
        }
    }
}
