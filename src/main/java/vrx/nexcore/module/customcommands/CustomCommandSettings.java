/*
 * Reads the custom-commands section of the custom commands config into an immutable map of command
 * definitions keyed by lower-case name. load is the only way to build an instance. It walks each
 * child key under custom-commands.commands, fills in defaults for any absent setting, and parses
 * the cooldown, tab-completion lists and action strings. The private constructor then copies the
 * result. A missing section yields an empty map rather than an error.
 */
package vrx.nexcore.module.customcommands;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;
import vrx.nexcore.config.DurationParser;

public final class CustomCommandSettings {
    /**
     * Immutable after construction; the keys are the normalized command names, not the config
     * keys.
     */
    private final Map<String, CustomCommandDefinition> commands;

    private CustomCommandSettings(Map<String, CustomCommandDefinition> commands) {
        this.commands = Map.copyOf(commands);
    }

    public static CustomCommandSettings load(ConfigService configService) {
        ConfigView view = configService.view(ConfigFile.CUSTOM_COMMANDS);
        ConfigurationSection section = view.getOptionalSection("custom-commands.commands");
        Map<String, CustomCommandDefinition> commands = new LinkedHashMap<>();
        if (section == null) return new CustomCommandSettings(commands);
        for (String id : section.getKeys(false)) {
            ConfigurationSection command = section.getConfigurationSection(id);
            // Entries that are not sections, such as a plain value directly under commands, are
            // skipped.
            if (command == null) continue;
            // The config key is the fallback name, so a key Heal with no name field becomes the
            // command heal.
            String name = command.getString("name", id).trim().toLowerCase(Locale.ROOT);
            List<String> aliases = command.getStringList("aliases").stream()
                    .map(s -> s.trim().toLowerCase(Locale.ROOT)).filter(s -> !s.isEmpty()).toList();
            String permission = command.getString("permission", "").trim();
            // The cooldown text defaults to 0s, and the parser is given the full config path of
            // this key.
            Duration cooldown = DurationParser.parse(command.getString("cooldown", "0s"),
                    "custom-commands.yml:custom-commands.commands." + id + ".cooldown");
            String usage = command.getString("usage", "/" + name);
            int minArgs = command.getInt("min-args", 0), maxArgs = command.getInt("max-args", 100);
            boolean playerOnly = command.getBoolean("player-only", false);
            // Console use defaults to the opposite of player-only, so setting player-only alone is
            // enough to turn the console off.
            boolean consoleAllowed = command.getBoolean("console-allowed", !playerOnly);
            Map<Integer, List<String>> tabs = new LinkedHashMap<>();
            ConfigurationSection tabSection = command.getConfigurationSection("tab-completion");
            if (tabSection != null) for (String key : tabSection.getKeys(false)) {
                // Keys are argument positions, so 1 maps to the first argument; non-numeric keys
                // and positions below 1 are dropped without error.
                try { int position = Integer.parseInt(key); if (position > 0) tabs.put(position, List.copyOf(tabSection.getStringList(key))); }
                catch (NumberFormatException ignored) { }
            }
            List<CustomAction> actions = new ArrayList<>();
            for (String action : command.getStringList("actions")) actions.add(CustomAction.parse(action));
            // A later entry with the same normalized name replaces the earlier one in the map.
            commands.put(name, new CustomCommandDefinition(name, aliases, permission, cooldown, usage, minArgs, maxArgs,
                    playerOnly, consoleAllowed, Map.copyOf(tabs), List.copyOf(actions)));
        }
        return new CustomCommandSettings(commands);
    }

    public Map<String, CustomCommandDefinition> commands() { return commands; }
}
