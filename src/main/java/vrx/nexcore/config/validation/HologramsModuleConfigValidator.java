/*
 * Deep-checks the holograms module settings: global timings, line spacing, view distance and the
 * default renderer. It then checks each named animation and each hologram entry under its own path
 * prefix. An absent animations or entries section is skipped without error, so either may be left
 * out.
 */
package vrx.nexcore.config.validation;

import static vrx.nexcore.config.ConfigFile.MODULES;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

final class HologramsModuleConfigValidator implements ModuleSectionValidator {
    @Override
    public String moduleId() {
        return "holograms";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.duration(MODULES, config,"modules.holograms.scan-interval", errors);
        ValidationSupport.duration(MODULES, config,"modules.holograms.placeholder-cache", errors);
        ValidationSupport.optionalDouble(MODULES, config,"modules.holograms.line-spacing", 0.05D, 2D, errors);
        ValidationSupport.optionalDouble(MODULES, config,"modules.holograms.visibility-distance", 1D, 512D, errors);
        // Renderer names accept both hyphenated and joined spellings, so "text-display" and
        // "textdisplay" are both valid. The same set is repeated for the per-entry renderer below.
        ValidationSupport.enumString(MODULES, config,"modules.holograms.default-renderer", java.util.Set.of("auto", "armorstand", "armor-stand", "textdisplay", "text-display"), errors);
        org.bukkit.configuration.ConfigurationSection holoAnimations = config.getConfigurationSection("modules.holograms.animations");
        if (holoAnimations != null) {
            for (String animation : holoAnimations.getKeys(false)) {
                ValidationSupport.duration(MODULES, config,"modules.holograms.animations." + animation + ".interval", errors);
                ValidationSupport.stringList(MODULES, config,"modules.holograms.animations." + animation + ".frames", errors);
            }
        }
        org.bukkit.configuration.ConfigurationSection holoEntries = config.getConfigurationSection("modules.holograms.entries");
        if (holoEntries != null) {
            for (String hologram : holoEntries.getKeys(false)) {
                // Each entry's keys are checked through one prefix ending in a dot.
                String hp = "modules.holograms.entries." + hologram + ".";
                ValidationSupport.string(MODULES, config,hp + "world", false, errors);
                // x and z are bounded to plus or minus 30,000,000, and y to -2048..4096.
                ValidationSupport.optionalDouble(MODULES, config,hp + "x", -30_000_000D, 30_000_000D, errors);
                ValidationSupport.optionalDouble(MODULES, config,hp + "y", -2048D, 4096D, errors);
                ValidationSupport.optionalDouble(MODULES, config,hp + "z", -30_000_000D, 30_000_000D, errors);
                ValidationSupport.stringList(MODULES, config,hp + "lines", errors);
                ValidationSupport.string(MODULES, config,hp + "permission", true, errors);
                ValidationSupport.stringList(MODULES, config,hp + "worlds", errors);
                ValidationSupport.duration(MODULES, config,hp + "update-interval", errors);
                ValidationSupport.enumString(MODULES, config,hp + "renderer", java.util.Set.of("auto", "armorstand", "armor-stand", "textdisplay", "text-display"), errors);
            }
        }
    }
}
