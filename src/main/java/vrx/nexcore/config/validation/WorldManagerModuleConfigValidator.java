/*
 * Checks the world-manager section of the modules config file, adding one message per problem to
 * the shared error list instead of stopping at the first one. Global keys are checked first. Then
 * each child key under worlds is treated as a world name, and that world's own keys are checked.
 * Type and enum checks go through ValidationSupport, and time-lock also gets a stricter value
 * check here.
 */
package vrx.nexcore.config.validation;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class WorldManagerModuleConfigValidator implements ModuleSectionValidator {

    /**
     * Matches the modules.world-manager prefix used by every path below.
     */
    @Override public String moduleId() { return "world-manager"; }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.world-manager.fallback-world", false, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.world-manager.auto-load-configured-worlds", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.world-manager.safe-unload.move-players", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.world-manager.delete.confirmation-timeout", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.world-manager.delete.backup-before-delete", errors);

        // If the worlds section is absent, no per-world checks run; getKeys(false) yields only
        // direct children, so each key is one world name.
        ConfigurationSection managedWorlds = config.getConfigurationSection("modules.world-manager.worlds");
        if (managedWorlds != null) {
            for (String world : managedWorlds.getKeys(false)) {
                String wp = "modules.world-manager.worlds." + world + ".";
                ValidationSupport.string(ConfigFile.MODULES, config, wp + "alias", true, errors);
                ValidationSupport.enumString(ConfigFile.MODULES, config, wp + "environment", Set.of("normal", "nether", "the_end"), errors);
                ValidationSupport.bool(ConfigFile.MODULES, config, wp + "pvp", errors);
                ValidationSupport.enumString(ConfigFile.MODULES, config, wp + "weather", Set.of("cycle", "clear", "rain", "thunder"), errors);
                ValidationSupport.string(ConfigFile.MODULES, config, wp + "time-lock", false, errors);
                // A missing time-lock defaults to none, which passes; named values are compared
                // case-insensitively, so NIGHT passes.
                String timeLock = config.getString(wp + "time-lock", "none");
                if (!Set.of("none", "off", "unlock", "day", "noon", "night", "midnight").contains(timeLock.toLowerCase(Locale.ROOT)))
                {
                    // Any other value must parse as a long tick count: 6000 passes, while dawn or
                    // 6000.5 throws and adds an error.
                    try {
                        Long.parseLong(timeLock);
                    }
                    catch (NumberFormatException ex) {
                        errors.add(ValidationSupport.loc(ConfigFile.MODULES, wp + "time-lock")
                                + " must be none/unlock/day/noon/night/midnight or a tick value");
                    }
                }
                ValidationSupport.bool(ConfigFile.MODULES, config, wp + "mob-spawning", errors);
                ValidationSupport.enumString(ConfigFile.MODULES, config, wp + "difficulty",
                        Set.of("peaceful", "easy", "normal", "hard"), errors);
            }
        }
    }
}
