/*
 * Checks the MOTD module: server id, maintenance and hover flags, the player count override, icon
 * settings, the event-icon mappings and every layout with its conditions. Mappings must form a
 * section, and layouts must form a non-empty section. Each layout is validated under its own path
 * prefix and ends with a cross-check between its online bounds.
 */
package vrx.nexcore.config.validation;

import static vrx.nexcore.config.ConfigFile.MODULES;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

final class MotdModuleConfigValidator implements ModuleSectionValidator {
    @Override
    public String moduleId() {
        return "motd";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.string(MODULES, config,"modules.motd.server-id", false, errors);
        ValidationSupport.bool(MODULES, config,"modules.motd.maintenance.use-maintenance-module-motd", errors);
        ValidationSupport.bool(MODULES, config,"modules.motd.network-counts.enabled", errors);
        ValidationSupport.bool(MODULES, config,"modules.motd.player-hover.enabled", errors);
        ValidationSupport.bool(MODULES, config,"modules.motd.player-hover.hide-vanished", errors);
        ValidationSupport.integer(MODULES, config,"modules.motd.player-count.max-players-override", 0, 1_000_000, errors);
        ValidationSupport.string(MODULES, config,"modules.motd.icons.forced", true, errors);
        ValidationSupport.bool(MODULES, config,"modules.motd.icons.rotation.enabled", errors);
        ValidationSupport.duration(MODULES, config,"modules.motd.icons.rotation.interval", errors);
        ValidationSupport.string(MODULES, config,"modules.motd.event-icons.active", true, errors);
        // An empty mappings section passes; only a missing or non-section value is an error. Each
        // mapping value must be a string.
        org.bukkit.configuration.ConfigurationSection motdEvents = config.getConfigurationSection("modules.motd.event-icons.mappings");
        if (motdEvents == null) {
            errors.add(ValidationSupport.loc(MODULES, "modules.motd.event-icons.mappings") + " must be a section");
        } else {
            for (String event : motdEvents.getKeys(false)) {
                ValidationSupport.string(MODULES, config,"modules.motd.event-icons.mappings." + event, false, errors);
            }
        }
        org.bukkit.configuration.ConfigurationSection motdLayouts = config.getConfigurationSection("modules.motd.layouts");
        // A missing layouts section and an empty one give the same single error, and then no
        // layout checks run.
        if (motdLayouts == null || motdLayouts.getKeys(false).isEmpty()) {
            errors.add(ValidationSupport.loc(MODULES, "modules.motd.layouts") + " must contain at least one layout");
        } else {
            // Each layout's priority may range from -100,000 to 100,000 and its online bounds from
            // 0 to 1,000,000. The maintenance condition must be one of three fixed values.
            for (String layout : motdLayouts.getKeys(false)) {
                String base = "modules.motd.layouts." + layout;
                ValidationSupport.integer(MODULES, config,base + ".priority", -100_000, 100_000, errors);
                ValidationSupport.stringList(MODULES, config,base + ".lines", errors);
                ValidationSupport.string(MODULES, config,base + ".icon", true, errors);
                ValidationSupport.stringList(MODULES, config,base + ".conditions.hostnames", errors);
                ValidationSupport.integer(MODULES, config,base + ".conditions.min-online", 0, 1_000_000, errors);
                ValidationSupport.integer(MODULES, config,base + ".conditions.max-online", 0, 1_000_000, errors);
                ValidationSupport.enumString(MODULES, config,base + ".conditions.maintenance", java.util.Set.of("any", "active", "inactive"), errors);
                // The bounds are compared only when both are ints, so a mistyped bound gets no
                // extra message. For example, min-online 50 with max-online 10 is reported, while
                // equal values pass.
                if (config.isInt(base + ".conditions.min-online") && config.isInt(base + ".conditions.max-online")
                        && config.getInt(base + ".conditions.min-online") > config.getInt(base + ".conditions.max-online")) {
                    errors.add(ValidationSupport.loc(MODULES, base + ".conditions.min-online")
                            + " must not exceed max-online");
                }
            }
        }
    }
}
