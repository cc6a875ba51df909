/*
 * Checks the custom-commands.commands section of the custom commands config and adds one located
 * message per problem to the caller's errors list. For each command entry it checks the name and
 * aliases against a single label pattern, a reserved pair and one label set shared across all
 * entries. It then checks the optional fields through ValidationSupport, the tab-completion
 * position keys, and each action string of the form [TYPE] payload. Apart from a missing commands
 * section, checking goes on after each error, so one pass reports every problem it finds.
 */
package vrx.nexcore.config.validation;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class CustomCommandsConfigValidator {
    private CustomCommandsConfigValidator() {}

    static void validate(YamlConfiguration config, List<String> errors) {
        ConfigurationSection section = config.getConfigurationSection("custom-commands.commands");
        // Without the commands section there are no entries to walk, so this single error is the
        // only one reported.
        if (section == null) { errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, "custom-commands.commands") + " must be a section"); return; }
        Pattern label = Pattern.compile("^[a-z0-9][a-z0-9_-]*$");
        Set<String> actionTypes = Set.of("MESSAGE", "COMMAND", "CONSOLE", "SERVER", "SOUND", "TITLE", "ACTIONBAR", "OPEN", "MONEY", "ITEM");
        // Shared by every command's name and aliases, so an alias of one command that equals
        // another command's name is caught; whichever label is seen first is kept and later ones
        // are flagged.
        Set<String> labels = new HashSet<>();
        for (String id : section.getKeys(false)) {
            String base = "custom-commands.commands." + id + ".";
            ValidationSupport.string(ConfigFile.CUSTOM_COMMANDS, config, base + "name", false, errors);
            // Falls back to the section key when no name is set, and is trimmed and lowercased
            // first, so a name " Warp " is checked as "warp" and clashes with an existing "warp".
            String name = config.getString(base + "name", id).trim().toLowerCase(Locale.ROOT);
            if (!label.matcher(name).matches()) errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, base + "name") + " must be a lowercase command label using letters, digits, _ or -");
            if (name.equals("customcommand") || name.equals("customcommands")) errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, base + "name") + " is reserved by NexCore");
            if (!labels.add(name)) errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, base + "name") + " duplicates another custom command or alias");
            if (config.contains(base + "aliases")) ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, base + "aliases", errors);
            // getStringList gives an empty list for a missing key, so commands without aliases
            // skip this loop.
            for (String alias : config.getStringList(base + "aliases")) {
                String normalized = alias.trim().toLowerCase(Locale.ROOT);
                if (!label.matcher(normalized).matches()) errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, base + "aliases") + " contains invalid alias '" + alias + "'");
                if (normalized.equals("customcommand") || normalized.equals("customcommands")) errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, base + "aliases") + " contains reserved alias '" + alias + "'");
                if (!labels.add(normalized)) errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, base + "aliases") + " contains duplicate label '" + alias + "'");
            }
            if (config.contains(base + "permission")) {
                String permission = config.getString(base + "permission", "");
                if (!permission.isBlank() && !ValidationSupport.PERMISSION.matcher(permission).matches()) errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, base + "permission") + " must be empty or a valid permission string");
            }
            if (config.contains(base + "cooldown")) ValidationSupport.duration(ConfigFile.CUSTOM_COMMANDS, config, base + "cooldown", errors);
            if (config.contains(base + "usage")) ValidationSupport.string(ConfigFile.CUSTOM_COMMANDS, config, base + "usage", false, errors);
            if (config.contains(base + "min-args")) ValidationSupport.integer(ConfigFile.CUSTOM_COMMANDS, config, base + "min-args", 0, 100, errors);
            if (config.contains(base + "max-args")) ValidationSupport.integer(ConfigFile.CUSTOM_COMMANDS, config, base + "max-args", 0, 100, errors);
            // Compares only when both values are ints; non-integer values were already reported by
            // the integer checks above, so this only adds the ordering error, e.g. min-args 3 with
            // max-args 1.
            if (config.isInt(base + "min-args") && config.isInt(base + "max-args") && config.getInt(base + "min-args") > config.getInt(base + "max-args")) errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, base + "min-args") + " must not exceed max-args");
            if (config.contains(base + "player-only")) ValidationSupport.bool(ConfigFile.CUSTOM_COMMANDS, config, base + "player-only", errors);
            if (config.contains(base + "console-allowed")) ValidationSupport.bool(ConfigFile.CUSTOM_COMMANDS, config, base + "console-allowed", errors);
            ConfigurationSection tabs = config.getConfigurationSection(base + "tab-completion");
            if (tabs != null) {
                for (String position : tabs.getKeys(false)) {
                    // A key of "0" or "-1" parses but is sent down the same error path as a
                    // non-numeric key such as "first"; the value list under the key is still
                    // checked either way.
                    try { if (Integer.parseInt(position) < 1) throw new NumberFormatException(); }
                    catch (NumberFormatException ex) { errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, base + "tab-completion." + position) + " key must be a positive 1-based argument position"); }
                    ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, base + "tab-completion." + position, errors);
                }
            }
            // Unlike the optional fields, actions is checked without a contains guard, and an
            // empty or missing list is then reported as having no action.
            ValidationSupport.stringList(ConfigFile.CUSTOM_COMMANDS, config, base + "actions", errors);
            List<String> actions = config.getStringList(base + "actions");
            if (actions.isEmpty()) errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, base + "actions") + " must contain at least one action");
            for (String action : actions) {
                int end = action.indexOf(']');
                // end < 2 rejects strings with no ']' (end -1) and the empty type "[]x" (end 1);
                // "[ ]" passes here but trims to an empty type that is then reported as
                // unsupported.
                if (!action.startsWith("[") || end < 2) { errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, base + "actions") + " contains malformed action '" + action + "'"); continue; }
                // The type is the text between the brackets, trimmed and uppercased, so "[message]
                // hi" is read as type MESSAGE with payload "hi".
                String type = action.substring(1, end).trim().toUpperCase(Locale.ROOT);
                if (!actionTypes.contains(type)) errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, base + "actions") + " contains unsupported action type [" + type + "]");
                String payload = action.substring(end + 1).trim();
                // MESSAGE is exempt from this check, so "[MESSAGE]" with nothing after it is
                // accepted.
                if (!type.equals("MESSAGE") && !type.equals("CLOSE") && payload.isEmpty()) errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, base + "actions") + " action [" + type + "] requires a payload");
                if (type.equals("MONEY") && !payload.isEmpty()) {
                    String[] parts = payload.split("\\s+");
                    // With one token the amount is that token; with more it is the second, so
                    // "[MONEY] %player% 50" checks "50" and "[MONEY] 25" checks "25".
                    String amountRaw = parts.length == 1 ? parts[0] : parts[1];
                    // Amounts containing % are left unchecked; the others must parse as a
                    // BigDecimal above zero, so "0", "-5" and "abc" are all reported.
                    if (!amountRaw.contains("%")) { try { if (new BigDecimal(amountRaw).signum() <= 0) throw new NumberFormatException(); } catch (NumberFormatException ex) { errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, base + "actions") + " has invalid positive MONEY amount in '" + action + "'"); } }
                }
                if (type.equals("ITEM") && !payload.isEmpty()) {
                    // Only the first token is looked up, so in "[ITEM] DIAMOND 3" the material
                    // checked is "DIAMOND"; a token containing % is skipped.
                    String material = payload.split("\\s+", 2)[0];
                    if (!material.contains("%") && Material.matchMaterial(material) == null) errors.add(ValidationSupport.loc(ConfigFile.CUSTOM_COMMANDS, base + "actions") + " has invalid ITEM material '" + material + "'");
                }
            }
        }
    }
}
