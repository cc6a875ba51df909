/*
 * Checks the display module's settings in a loaded YAML tree, covering the scoreboard, the tablist
 * and the nametags in that order, and adds a readable message to the caller's errors list for each
 * problem it finds instead of throwing. That way one call reports every fault at once. Each area
 * first checks its flat settings through ValidationSupport and then walks the keyed subsections
 * beneath it, such as animations, layouts and group maps. Each entry is checked under its own full
 * path, so messages point at the exact key. Nothing is stored between calls: all state lives in
 * the passed config and list.
 */
package vrx.nexcore.config.validation;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class DisplayModuleConfigValidator implements ModuleSectionValidator {
    @Override
    public String moduleId() {
        // The returned id matches the "modules.display" prefix that every path checked in validate
        // begins with.
        return "display";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.display.scoreboard.default-enabled", errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.display.scoreboard.server-id", false, errors);
        ValidationSupport.optionalPermission(ConfigFile.MODULES, config, "modules.display.scoreboard.staff-permission", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.display.scoreboard.placeholder-cache", errors);
        // getConfigurationSection returns null both when the path is absent and when it holds a
        // plain value, so either case gets this one message. An animations section with no entries
        // is accepted here, unlike the layout maps below.
        ConfigurationSection animations = config.getConfigurationSection("modules.display.scoreboard.animations");
        if (animations == null) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.display.scoreboard.animations") + " must be a configuration section");
        } else {
            // getKeys(false) yields only direct children, so an entry named rainbow is checked
            // under "modules.display.scoreboard.animations.rainbow" and its nested keys are read
            // by full path.
            for (String key : animations.getKeys(false)) {
                String section = "modules.display.scoreboard.animations." + key;
                ValidationSupport.duration(ConfigFile.CUSTOM_COMMANDS, config, section + ".interval", errors);
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".frames", errors);
                // The isList guard matters because getStringList returns an empty list for a
                // missing or non-list value, which would otherwise also trigger the empty-frames
                // message.
                if (config.isList(section + ".frames") && config.getStringList(section + ".frames").isEmpty()) {
                    errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, section + ".frames") + " must contain at least one animation frame");
                }
            }
        }

        ConfigurationSection layouts = config.getConfigurationSection("modules.display.scoreboard.layouts");
        // At least one scoreboard layout must exist, so both a missing section and an empty one
        // are rejected.
        if (layouts == null || layouts.getKeys(false).isEmpty()) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.display.scoreboard.layouts") + " must contain at least one layout");
        } else {
            // The allowed game modes are written in lowercase, and each configured entry is
            // lowercased before the lookup. So "Creative" passes while "hardcore" fails.
            Set<String> gameModes = Set.of("survival", "creative", "adventure", "spectator");
            for (String key : layouts.getKeys(false)) {
                String section = "modules.display.scoreboard.layouts." + key;
                // Layout priorities may be negative, within the range -100_000 to 100_000.
                ValidationSupport.integer(ConfigFile.CUSTOM_COMMANDS, config, section + ".priority", -100_000, 100_000, errors);
                ValidationSupport.duration(ConfigFile.CUSTOM_COMMANDS, config, section + ".update-interval", errors);
                ValidationSupport.string(ConfigFile.CUSTOM_COMMANDS, config, section + ".title", false, errors);
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".lines", errors);
                // The list size is compared only when lines really is a list. For example, 15
                // entries pass and 16 entries add this message.
                if (config.isList(section + ".lines") && config.getStringList(section + ".lines").size() > 15) {
                    errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, section + ".lines") + " may contain at most 15 lines (Spigot sidebar limit)");
                }
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.worlds", errors);
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.servers", errors);
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.permissions", errors);
                // Each permission string is tested against the PERMISSION pattern with matches(),
                // which requires the whole string to fit. Every bad entry gets its own message, so
                // two bad nodes give two errors.
                if (config.isList(section + ".conditions.permissions")) {
                    for (String permission : config.getStringList(section + ".conditions.permissions")) {
                        if (!ValidationSupport.PERMISSION.matcher(permission).matches()) {
                            errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, section + ".conditions.permissions")
                                + " contains invalid permission '" + permission + "'");
                        }
                    }
                }
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.groups", errors);
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.gamemodes", errors);
                if (config.isList(section + ".conditions.gamemodes")) {
                    for (String gameMode : config.getStringList(section + ".conditions.gamemodes")) {
                        // Locale.ROOT keeps the lowercasing independent of the server's default
                        // locale, so a Turkish locale cannot turn "I" into a dotless i and make a
                        // valid name miss the set.
                        if (!gameModes.contains(gameMode.toLowerCase(Locale.ROOT))) {
                            errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, section + ".conditions.gamemodes")
                                + " contains invalid gamemode '" + gameMode + "'");
                        }
                    }
                }
                // The afk and staff conditions each accept one of five words: "any", the two
                // booleans, and a named state for each side.
                ValidationSupport.enumString(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.afk", Set.of("any", "true", "false", "afk", "active"), errors);
                ValidationSupport.enumString(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.staff", Set.of("any", "true", "false", "staff", "player"), errors);
            }
        }

        // The tablist's flat settings are checked the same way as the scoreboard's, with extra
        // switches for group sorting, the luckperms integration and network counts.
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.display.tablist.default-enabled", errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.display.tablist.server-id", false, errors);
        ValidationSupport.optionalPermission(ConfigFile.MODULES, config, "modules.display.tablist.staff-permission", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.display.tablist.placeholder-cache", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.display.tablist.group-sorting", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.display.tablist.luckperms.enabled", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.display.tablist.network-counts.enabled", errors);
        ConfigurationSection groupPriorities = config.getConfigurationSection("modules.display.tablist.group-priority");
        // The group-priority map must have at least one entry. Each group's value must be an
        // integer from 0 to 100_000, so unlike layout priorities it cannot be negative.
        if (groupPriorities == null || groupPriorities.getKeys(false).isEmpty()) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.display.tablist.group-priority") + " must contain at least one group priority");
        } else {
            for (String group : groupPriorities.getKeys(false)) {
                ValidationSupport.integer(ConfigFile.MODULES, config, "modules.display.tablist.group-priority." + group, 0, 100_000, errors);
            }
        }

        ConfigurationSection tabLayouts = config.getConfigurationSection("modules.display.tablist.layouts");
        if (tabLayouts == null || tabLayouts.getKeys(false).isEmpty()) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.display.tablist.layouts") + " must contain at least one layout");
        } else {
            // Each tablist layout goes through the same condition checks as a scoreboard layout.
            // Instead of a title and lines, it carries header and footer lists, along with name,
            // prefix, suffix, afk, ping and server formats.
            Set<String> gameModes = Set.of("survival", "creative", "adventure", "spectator");
            for (String key : tabLayouts.getKeys(false)) {
                String section = "modules.display.tablist.layouts." + key;
                ValidationSupport.integer(ConfigFile.CUSTOM_COMMANDS, config, section + ".priority", -100_000, 100_000, errors);
                ValidationSupport.duration(ConfigFile.CUSTOM_COMMANDS, config, section + ".update-interval", errors);
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".header", errors);
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".footer", errors);
                // The player-name format is checked with false as the last argument, while the
                // formats after it pass true, so the two groups are handled differently by
                // ValidationSupport.string.
                ValidationSupport.string(ConfigFile.CUSTOM_COMMANDS, config, section + ".player-name-format", false, errors);
                ValidationSupport.string(ConfigFile.CUSTOM_COMMANDS, config, section + ".prefix", true, errors);
                ValidationSupport.string(ConfigFile.CUSTOM_COMMANDS, config, section + ".suffix", true, errors);
                ValidationSupport.string(ConfigFile.CUSTOM_COMMANDS, config, section + ".afk-format", true, errors);
                ValidationSupport.bool(ConfigFile.CUSTOM_COMMANDS, config, section + ".ping.enabled", errors);
                ValidationSupport.string(ConfigFile.CUSTOM_COMMANDS, config, section + ".ping.format", true, errors);
                ValidationSupport.bool(ConfigFile.CUSTOM_COMMANDS, config, section + ".server.enabled", errors);
                ValidationSupport.string(ConfigFile.CUSTOM_COMMANDS, config, section + ".server.format", true, errors);
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.worlds", errors);
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.servers", errors);
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.permissions", errors);
                if (config.isList(section + ".conditions.permissions")) {
                    for (String permission : config.getStringList(section + ".conditions.permissions")) {
                        if (!ValidationSupport.PERMISSION.matcher(permission).matches()) {
                            errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, section + ".conditions.permissions")
                                + " contains invalid permission '" + permission + "'");
                        }
                    }
                }
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.groups", errors);
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.gamemodes", errors);
                if (config.isList(section + ".conditions.gamemodes")) {
                    for (String gameMode : config.getStringList(section + ".conditions.gamemodes")) {
                        if (!gameModes.contains(gameMode.toLowerCase(Locale.ROOT))) {
                            errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, section + ".conditions.gamemodes")
                                + " contains invalid gamemode '" + gameMode + "'");
                        }
                    }
                }
                ValidationSupport.enumString(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.afk",
                    Set.of("any", "true", "false", "afk", "active"), errors);
                ValidationSupport.enumString(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.staff",
                    Set.of("any", "true", "false", "staff", "player"), errors);
            }
        }

        // The nametags area uses an enabled switch where the other two areas use default-enabled,
        // and it has two durations: update-interval and cache-ttl.
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.display.nametags.enabled", errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.display.nametags.server-id", false, errors);
        ValidationSupport.optionalPermission(ConfigFile.MODULES, config, "modules.display.nametags.staff-permission", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.display.nametags.update-interval", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.display.nametags.cache-ttl", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.display.nametags.luckperms.enabled", errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.display.nametags.afk-marker", true, errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.display.nametags.staff-marker", true, errors);
        // These are the sixteen lowercase chat colour names. Both the group-colors values and each
        // layout's fallback-color are checked against this set.
        Set<String> chatColors = Set.of("black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white");
        ConfigurationSection nametagGroupColors = config.getConfigurationSection("modules.display.nametags.group-colors");
        // At least one group colour is required, and each group's value must be one of the sixteen
        // names. For example, "dark_red" passes and "orange" fails.
        if (nametagGroupColors == null || nametagGroupColors.getKeys(false).isEmpty()) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.display.nametags.group-colors") + " must contain at least one group color");
        } else {
            for (String group : nametagGroupColors.getKeys(false)) {
                ValidationSupport.enumString(ConfigFile.MODULES, config, "modules.display.nametags.group-colors." + group, chatColors, errors);
            }
        }
        // At least one nametag layout is required. Each layout is checked for priority, its prefix
        // and suffix formats, the group-colour switch, a fallback colour and its world, server and
        // permission conditions.
        ConfigurationSection nametagLayouts = config.getConfigurationSection("modules.display.nametags.layouts");
        if (nametagLayouts == null || nametagLayouts.getKeys(false).isEmpty()) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.display.nametags.layouts") + " must contain at least one layout");
        } else {
            for (String key : nametagLayouts.getKeys(false)) {
                String section = "modules.display.nametags.layouts." + key;
                ValidationSupport.integer(ConfigFile.CUSTOM_COMMANDS, config, section + ".priority", -100_000, 100_000, errors);
                ValidationSupport.string(ConfigFile.CUSTOM_COMMANDS, config, section + ".prefix-format", true, errors);
                ValidationSupport.string(ConfigFile.CUSTOM_COMMANDS, config, section + ".suffix-format", true, errors);
                ValidationSupport.bool(ConfigFile.CUSTOM_COMMANDS, config, section + ".use-group-color", errors);
                // The fallback colour uses the same sixteen-name set as the group colours.
                ValidationSupport.enumString(ConfigFile.CUSTOM_COMMANDS, config, section + ".fallback-color", chatColors, errors);
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.worlds", errors);
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.servers", errors);
                ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, section + ".conditions.permissions", errors);
                // As in the other layout kinds, each permission entry is matched in full against
                // the PERMISSION pattern, and each one that fails is reported separately.
                if (config.isList(section + ".conditions.permissions")) {
                    for (String permission : config.getStringList(section + ".conditions.permissions")) {
                        if (!ValidationSupport.PERMISSION.matcher(permission).matches()) {
                            errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, section + ".conditions.permissions")
                                + " contains invalid permission '" + permission + "'");
                        }
                    }
                }
            }
        }
    }
}
