/*
 * Immutable nametag configuration read from the modules config under modules.display.nametags.
 * load builds a group-to-color map with lowercased keys and reads every layout with its
 * conditions. It sorts the layouts by descending priority with ties broken by id, the order in
 * which NametagService tests them. Both collections are then copied into unmodifiable ones.
 */
package vrx.nexcore.module.display.nametag;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record NametagSettings(
        boolean enabled,
        String serverId,
        String staffPermission,
        Duration updateInterval,
        Duration cacheTtl,
        boolean luckPermsEnabled,
        String afkMarker,
        String staffMarker,
        Map<String, ChatColor> groupColors,
        List<NametagLayout> layouts
) {

    public static NametagSettings load(ConfigService configs) {
        ConfigView view = configs.view(ConfigFile.MODULES);
        String root = "modules.display.nametags";
        Map<String, ChatColor> colors = new LinkedHashMap<>();
        // Group names are lowercased so lookups with lowercased LuckPerms groups or fallback names
        // find them.
        for (String group : view.getSectionKeys(root + ".group-colors")) {
            colors.put(
                    group.toLowerCase(Locale.ROOT),
                    parseColor(view.getString(root + ".group-colors." + group))
            );
        }
        List<NametagLayout> layouts = new ArrayList<>();
        for (String id : view.getSectionKeys(root + ".layouts")) {
            String base = root + ".layouts." + id;
            // Each key under layouts becomes one layout with that key as its id. Worlds and
            // servers are lowercased to match the lowercased values NametagService compares
            // against, while permission nodes keep their case.
            layouts.add(new NametagLayout(
                    id,
                    view.getInt(base + ".priority", -100000, 100000),
                    view.getString(base + ".prefix-format"),
                    view.getString(base + ".suffix-format"),
                    view.getBoolean(base + ".use-group-color", true),
                    parseColor(view.getString(base + ".fallback-color", "WHITE")),
                    new NametagCondition(
                            lower(view.getStringList(base + ".conditions.worlds")),
                            lower(view.getStringList(base + ".conditions.servers")),
                            view.getStringList(base + ".conditions.permissions")
                    )
            ));
        }
        // Highest priority first; equal priorities fall back to id order so the sort result does
        // not depend on config key order.
        layouts.sort(Comparator.comparingInt(NametagLayout::priority)
                .reversed()
                .thenComparing(NametagLayout::id));
        return new NametagSettings(
                view.getBoolean(root + ".enabled", true),
                view.getString(root + ".server-id"),
                view.getPermission(root + ".staff-permission"),
                view.getDuration(root + ".update-interval"),
                view.getDuration(root + ".cache-ttl"),
                view.getBoolean(root + ".luckperms.enabled", true),
                view.getString(root + ".afk-marker"),
                view.getString(root + ".staff-marker"),
                Map.copyOf(colors),
                List.copyOf(layouts)
        );
    }

    /**
     * Accepts a ChatColor name in any case with surrounding spaces. Unknown names, and formatting
     * codes such as BOLD that are not colors, become WHITE.
     */
    private static ChatColor parseColor(String raw) {
        try {
            ChatColor color = ChatColor.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            return color.isColor() ? color : ChatColor.WHITE;
        } catch (IllegalArgumentException ignored) {
            return ChatColor.WHITE;
        }
    }

    /**
     * Lowercases every entry with the root locale, so results do not depend on the server's
     * default locale.
     */
    private static List<String> lower(List<String> values) {
        return values.stream().map(value -> value.toLowerCase(Locale.ROOT)).toList();
    }
}
