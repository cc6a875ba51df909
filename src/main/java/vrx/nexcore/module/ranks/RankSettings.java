/*
 * Reads ranks.yml into a snapshot that holds the LuckPerms toggles, a flag for each display
 * surface, and the rank definitions ordered highest priority first. The rank list is copied with
 * List.copyOf, so it cannot be modified. Each call to load rereads the file.
 */
package vrx.nexcore.module.ranks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record RankSettings(boolean luckPermsEnabled, boolean preferLuckPerms,
                            boolean chatEnabled, boolean tablistEnabled, boolean nametagEnabled,
                            List<RankDefinition> ranks) {

    /** Load rank visual display settings from ranks.yml. */
    public static RankSettings load(ConfigService configs) {
        ConfigView v = configs.view(ConfigFile.RANKS);
        String root = "ranks.";

        List<RankDefinition> list = new ArrayList<>();
        // The id is lowercased, but the display-name default and the config path use the key as
        // written; a missing permission defaults to nexcore.rank. followed by the lowercased id.
        for (String id : v.getSectionKeys(root + "definitions")) {
            String base = root + "definitions." + id + ".";
            list.add(new RankDefinition(id.toLowerCase(Locale.ROOT),
                v.getString(base + "display-name", id),
                v.contains(base + "priority") ? v.getInt(base + "priority", -100000, 100000) : 0,
                v.getString(base + "permission", "nexcore.rank." + id.toLowerCase(Locale.ROOT)),
                v.getString(base + "prefix", ""),
                v.getString(base + "suffix", "")));
        }
        // Descending priority, then id ascending to break ties; e.g. vip(10), admin(10),
        // default(0) becomes admin, vip, default.
        list.sort(Comparator.comparingInt(RankDefinition::priority).reversed().thenComparing(RankDefinition::id));

        // The preferLuckPerms component is read from the prefer-prefix key.
        return new RankSettings(v.getBoolean(root + "luckperms.enabled", true),
            v.getBoolean(root + "luckperms.prefer-prefix", true),
            v.getBoolean(root + "display.chat", true),
            v.getBoolean(root + "display.tablist", true),
            v.getBoolean(root + "display.nametag", true),
            List.copyOf(list));
    }
}
