/*
 * Checks the staff-tools module: three required flags, then one entry per key under the inventory
 * section. Each entry needs an allowed action, a slot from 0 to 35, a name, a lore list and an
 * optional material. A set built up over the loop ensures that no two entries share a slot.
 */
package vrx.nexcore.config.validation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class StaffToolsModuleConfigValidator implements ModuleSectionValidator {

    @Override
    public String moduleId() {
        return "staff-tools";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.staff-tools.flight", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.staff-tools.prevent-item-drop", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.staff-tools.vanish.hide-join-quit-messages", errors);
        ConfigurationSection staffInventory = config.getConfigurationSection("modules.staff-tools.inventory");
        // Without the section there are no entries to check, so one error is added and the method
        // returns.
        if (staffInventory == null) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.staff-tools.inventory") + " must be a configuration section");
            return;
        }
        // Shared across all entries so that a slot can be compared with every entry seen before
        // it.
        Set<Integer> usedSlots = new HashSet<>();
        for (String key : staffInventory.getKeys(false)) {
            String base = "modules.staff-tools.inventory." + key;
            ValidationSupport.enumString(ConfigFile.MODULES, config, base + ".action", Set.of("freeze", "inspect", "random_teleport", "vanish", "exit_staff_mode"), errors);
            ValidationSupport.integer(ConfigFile.MODULES, config, base + ".slot", 0, 35, errors);
            ValidationSupport.optionalMaterial(ConfigFile.MODULES, config, base + ".material", errors);
            ValidationSupport.string(ConfigFile.MODULES, config, base + ".name", false, errors);
            ValidationSupport.stringList(ConfigFile.MODULES, config, base + ".lore", errors);
            // Set.add returns false for a value already present, so the second entry to use slot 4
            // is the one reported. Out-of-range integers are still added, while non-integers are
            // skipped because the slot check has already reported them.
            if (config.isInt(base + ".slot") && !usedSlots.add(config.getInt(base + ".slot"))) {
                errors.add(ValidationSupport.loc(ConfigFile.MODULES, base + ".slot") + " duplicates another staff tool slot");
            }
        }
    }
}
