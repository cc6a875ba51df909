/*
 * Reads the tablist section of the modules config into one immutable settings record. It holds
 * group priorities keyed by lowercased group name, and a list of layouts, each with its formats
 * and display conditions. Layouts come out ordered highest priority first. Condition lists for
 * worlds, servers and groups are lowercased here, so any matching against them has to lowercase
 * its input too.
 */
package vrx.nexcore.module.display.tablist;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.GameMode;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record TablistSettings(boolean defaultEnabled, String serverId, String staffPermission,
                              Duration placeholderCache, boolean luckPermsEnabled, boolean groupSorting,
                              Map<String, Integer> groupPriorities, boolean networkCountsEnabled,
                              List<TablistLayout> layouts) {
    public static TablistSettings load(ConfigService configs) {
        ConfigView view = configs.view(ConfigFile.MODULES);
        String root = "modules.display.tablist";
        Map<String, Integer> priorities = new LinkedHashMap<>();
        // Group names are lowercased before insertion, so keys that differ only in case collapse
        // into one entry, and the later value overwrites the earlier one.
        for (String group : view.getSectionKeys(root + ".group-priority")) {
            priorities.put(group.toLowerCase(Locale.ROOT), view.getInt(root + ".group-priority." + group, 0, 100000));
        }
        List<TablistLayout> layouts = new ArrayList<>();
        for (String id : view.getSectionKeys(root + ".layouts")) {
            String base = root + ".layouts." + id;
            List<GameMode> gameModes = new ArrayList<>();
            // GameMode.valueOf throws IllegalArgumentException for a name that is not a constant,
            // so one unknown entry stops the whole load; surrounding spaces and letter case are
            // tolerated, e.g. " survival" becomes SURVIVAL.
            for (String raw : view.getStringList(base + ".conditions.gamemodes")) gameModes.add(GameMode.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            layouts.add(new TablistLayout(id, view.getInt(base + ".priority", -100000, 100000),
                view.getDuration(base + ".update-interval"), view.getStringList(base + ".header"),
                view.getStringList(base + ".footer"), view.getString(base + ".player-name-format"),
                view.getString(base + ".prefix", "{prefix}"), view.getString(base + ".suffix", "{suffix}"),
                view.getBoolean(base + ".ping.enabled", false), view.getString(base + ".ping.format", " &8[&a{ping}ms&8]"),
                view.getBoolean(base + ".server.enabled", false), view.getString(base + ".server.format", " &8[&7{server}&8]"),
                view.getString(base + ".afk-format", "&7[AFK] "),
                new TablistCondition(lower(view.getStringList(base + ".conditions.worlds")), lower(view.getStringList(base + ".conditions.servers")), view.getStringList(base + ".conditions.permissions"), lower(view.getStringList(base + ".conditions.groups")), List.copyOf(gameModes),
                    parseState(view.getString(base + ".conditions.afk")), parseState(view.getString(base + ".conditions.staff")))));
        }
        // Sorts by descending priority and breaks ties by ascending id: layouts b at 10, a at 10
        // and c at 5 end up ordered a, b, c.
        layouts.sort(Comparator.comparingInt(TablistLayout::priority).reversed().thenComparing(TablistLayout::id));
        // Map.copyOf gives an unmodifiable map that does not keep the LinkedHashMap's insertion
        // order, while List.copyOf keeps the sorted layout order.
        return new TablistSettings(view.getBoolean(root + ".default-enabled", true), view.getString(root + ".server-id"),
            view.getPermission(root + ".staff-permission"), view.getDuration(root + ".placeholder-cache"), view.getBoolean(root + ".luckperms.enabled", true),
            view.getBoolean(root + ".group-sorting", true), Map.copyOf(priorities), view.getBoolean(root + ".network-counts.enabled", false), List.copyOf(layouts));
    }
    /**
     * Turns free text into a three-way state after trimming and lowercasing: " Yes" gives TRUE,
     * "player" gives FALSE, and any word not listed gives ANY.
     */
    private static TablistCondition.State parseState(String value) {
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true", "yes", "afk", "staff" -> TablistCondition.State.TRUE;
            case "false", "no", "active", "player" -> TablistCondition.State.FALSE;
            default -> TablistCondition.State.ANY;
        };
    }
    /**
     * Returns an unmodifiable lowercased list; permission conditions skip this step and keep their
     * original case.
     */
    private static List<String> lower(List<String> values) {
        return values.stream().map(value -> value.toLowerCase(Locale.ROOT)).toList();
    }
}
