/*
 * Checks the GUI config file and appends a readable message to the shared errors list for every
 * bad value, so one pass reports all problems at once. The fixed menus for homes, warps, kits and
 * profiles get size, material and flag checks. The menu engine section is then walked menu by menu
 * and item by item, and slot lists are bounded by each menu's row count. Menu-level and item-level
 * conditions share one helper keyed by a path prefix. Nothing is returned or thrown; callers read
 * the list afterwards.
 */
package vrx.nexcore.config.validation;

import static vrx.nexcore.config.ConfigFile.GUI;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

final class GuiConfigValidator {
    private GuiConfigValidator() {
    }

    /**
     * Each fixed menu size must lie in its own range and be a multiple of nine, since inventory
     * rows hold nine slots. The modulo checks run only when the value is an int, so a missing or
     * mistyped size gets no extra modulo message.
     */
    static void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.bool(GUI, config, "gui.enabled", errors);

        ValidationSupport.integer(GUI, config, "gui.homes.size", 18, 54, errors);
        // Example: 45 passes, while 50 fails because 50 % 9 is 5.
        if (config.isInt("gui.homes.size") && config.getInt("gui.homes.size") % 9 != 0) {
            errors.add(ValidationSupport.loc(GUI, "gui.homes.size") + " must be a multiple of 9");
        }
        ValidationSupport.optionalMaterial(GUI, config, "gui.homes.home-material", errors);
        ValidationSupport.optionalMaterial(GUI, config, "gui.homes.previous-material", errors);
        ValidationSupport.optionalMaterial(GUI, config, "gui.homes.next-material", errors);
        ValidationSupport.optionalMaterial(GUI, config, "gui.homes.back-material", errors);

        ValidationSupport.integer(GUI, config, "gui.warps.size", 18, 54, errors);
        if (config.isInt("gui.warps.size") && config.getInt("gui.warps.size") % 9 != 0) {
            errors.add(ValidationSupport.loc(GUI, "gui.warps.size") + " must be a multiple of 9");
        }
        ValidationSupport.bool(GUI, config, "gui.warps.category-menu", errors);
        ValidationSupport.optionalMaterial(GUI, config, "gui.warps.default-icon", errors);
        ValidationSupport.optionalMaterial(GUI, config, "gui.warps.category-material", errors);
        ValidationSupport.optionalMaterial(GUI, config, "gui.warps.previous-material", errors);
        ValidationSupport.optionalMaterial(GUI, config, "gui.warps.next-material", errors);
        ValidationSupport.optionalMaterial(GUI, config, "gui.warps.back-material", errors);

        // Kits allow a single row of 9, while homes and warps start at 18 and profiles at 27.
        ValidationSupport.integer(GUI, config, "gui.kits.size", 9, 54, errors);
        if (config.isInt("gui.kits.size") && config.getInt("gui.kits.size") % 9 != 0) {
            errors.add(ValidationSupport.loc(GUI, "gui.kits.size") + " must be divisible by 9");
        }
        ValidationSupport.optionalMaterial(GUI, config, "gui.kits.default-icon", errors);

        ValidationSupport.integer(GUI, config, "gui.profiles.size", 27, 54, errors);
        if (config.isInt("gui.profiles.size") && config.getInt("gui.profiles.size") % 9 != 0) {
            errors.add(ValidationSupport.loc(GUI, "gui.profiles.size") + " must be divisible by 9");
        }

        // getStringList yields an empty list when the key is absent, so no icons means no errors.
        // Each unknown name, duplicates included, adds its own message.
        for (String icon : config.getStringList("gui.warps.editable-icons")) {
            if (org.bukkit.Material.matchMaterial(icon) == null) {
                errors.add(ValidationSupport.loc(GUI, "gui.warps.editable-icons") + " contains unknown material '" + icon + "'");
            }
        }

        // Menu engine. Every menu item is validated: materials, numeric
        // ranges (slots/rows/cooldowns/cache) and the action prefix grammar.
        ValidationSupport.bool(GUI, config, "gui.menu-engine.enabled", errors);
        ValidationSupport.string(GUI, config, "gui.menu-engine.server-id", false, errors);
        ValidationSupport.duration(GUI, config, "gui.menu-engine.scan-interval", errors);
        ValidationSupport.duration(GUI, config, "gui.menu-engine.placeholder-cache", errors);
        ValidationSupport.duration(GUI, config, "gui.menu-engine.balance-cache", errors);
        // A missing menus section is reported once and skips all per-menu checks.
        org.bukkit.configuration.ConfigurationSection menus = config.getConfigurationSection("gui.menu-engine.menus");
        if (menus == null) {
            errors.add(ValidationSupport.loc(GUI, "gui.menu-engine.menus") + " must be a section");
        } else {
            for (String menu : menus.getKeys(false)) {
                String mp = "gui.menu-engine.menus." + menu + ".";
                if (config.contains(mp + "title")) {
                    ValidationSupport.string(GUI, config, mp + "title", false, errors);
                }
                // Rows are limited to 1..6, so a menu holds at most 54 slots.
                ValidationSupport.integer(GUI, config, mp + "rows", 1, 6, errors);
                if (config.contains(mp + "refresh-interval")) {
                    ValidationSupport.duration(GUI, config, mp + "refresh-interval", errors);
                }
                // Highest valid slot index for the row count: 3 rows gives 26 and 6 rows gives 53.
                // getInt falls back to 1 when rows is missing or not an int, and Math.max keeps
                // the bound at least 8, so rows of 0 still allow slots 0..8. An out-of-range value
                // such as 10 rows still yields 89 here; the rows check above reports that case
                // separately.
                int maxSlot = Math.max(8, config.getInt(mp + "rows", 1) * 9 - 1);
                if (config.contains(mp + "page-slots")) {
                    ValidationSupport.integerList(GUI, config, mp + "page-slots", 0, maxSlot, errors);
                }
                // Menu conditions are checked before items, so they are still reported when the
                // items section is missing.
                validateMenuConditions(config, mp + "conditions.", errors);
                org.bukkit.configuration.ConfigurationSection items = config.getConfigurationSection(mp + "items");
                // Without an items section there is nothing to walk, so the loop moves on to the
                // next menu after one error.
                if (items == null) {
                    errors.add(ValidationSupport.loc(GUI, mp + "items") + " must be a section");
                    continue;
                }
                for (String item : items.getKeys(false)) {
                    String ip = mp + "items." + item + ".";
                    ValidationSupport.optionalMaterial(GUI, config, ip + "material", errors);
                    // Optional item keys are type-checked only when present, so an item may leave
                    // out any of them.
                    if (config.contains(ip + "head")) {
                        ValidationSupport.string(GUI, config, ip + "head", true, errors);
                    }
                    if (config.contains(ip + "name")) {
                        ValidationSupport.string(GUI, config, ip + "name", true, errors);
                    }
                    if (config.contains(ip + "lore")) {
                        ValidationSupport.stringList(GUI, config, ip + "lore", errors);
                    }
                    if (config.contains(ip + "slots")) {
                        ValidationSupport.integerList(GUI, config, ip + "slots", 0, maxSlot, errors);
                    }
                    if (config.contains(ip + "custom-model-data")) {
                        ValidationSupport.integer(GUI, config, ip + "custom-model-data", 0, Integer.MAX_VALUE, errors);
                    }
                    if (config.contains(ip + "glow")) {
                        ValidationSupport.bool(GUI, config, ip + "glow", errors);
                    }
                    if (config.contains(ip + "paginated")) {
                        ValidationSupport.bool(GUI, config, ip + "paginated", errors);
                    }
                    if (config.contains(ip + "back")) {
                        ValidationSupport.bool(GUI, config, ip + "back", errors);
                    }
                    if (config.contains(ip + "cooldown")) {
                        ValidationSupport.duration(GUI, config, ip + "cooldown", errors);
                    }
                    if (config.contains(ip + "actions")) {
                        ValidationSupport.stringList(GUI, config, ip + "actions", errors);
                    }
                    // This loop runs even without an actions key, because the list is then empty.
                    // Each action needs a bracketed type tag, matched case-insensitively, followed
                    // by nothing or by whitespace and arguments. For example, "[console] say hi"
                    // and "[CLOSE]" pass, while "[CONSOLE]say" and "say hi" fail.
                    for (String action : config.getStringList(ip + "actions")) {
                        if (!action.matches("^\\[(?i:COMMAND|PLAYER|CONSOLE|SERVER|MESSAGE|SOUND|CLOSE|OPEN|PAGE)](?:\\s.*)?$")) {
                            errors.add(ValidationSupport.loc(GUI, ip + "actions")
                                    + " contains invalid action '" + action + "'");
                        }
                    }
                    validateMenuConditions(config, ip + "conditions.", errors);
                }
            }
        }
    }

    /**
     * Shared by menus and items. The base ends with a dot so that keys append directly. Every key
     * is optional and checked only when present. money-min and money-max are each bounded to plus
     * or minus 10^18, but they are not compared with each other.
     */
    private static void validateMenuConditions(YamlConfiguration config, String base, List<String> errors) {
        if (config.contains(base + "permissions")) {
            ValidationSupport.stringList(GUI, config, base + "permissions", errors);
        }
        if (config.contains(base + "worlds")) {
            ValidationSupport.stringList(GUI, config, base + "worlds", errors);
        }
        if (config.contains(base + "servers")) {
            ValidationSupport.stringList(GUI, config, base + "servers", errors);
        }
        if (config.contains(base + "money-min")) {
            ValidationSupport.decimal(GUI, config, base + "money-min", -1_000_000_000_000_000D, 1_000_000_000_000_000D, errors);
        }
        if (config.contains(base + "money-max")) {
            ValidationSupport.decimal(GUI, config, base + "money-max", -1_000_000_000_000_000D, 1_000_000_000_000_000D, errors);
        }
        if (config.contains(base + "placeholders")) {
            ValidationSupport.stringList(GUI, config, base + "placeholders", errors);
        }
    }
}
