/*
 * Reads the modules configuration into an immutable settings record, using defaults where values
 * are absent. The record holds the scan and flush intervals, AFK exclusion, GUI size and title,
 * and one PlaytimeRewardDefinition per key under milestones. Loading fails when no milestone is
 * configured.
 */
package vrx.nexcore.module.playtimerewards;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record PlaytimeRewardsSettings(String serverId, boolean excludeAfk, Duration scanInterval, Duration flushInterval, int guiRows, String guiTitle, Map<String, PlaytimeRewardDefinition> milestones) {
    public static PlaytimeRewardsSettings load(ConfigService configs) {
        ConfigView view = configs.view(ConfigFile.MODULES); String root = "modules.playtime-rewards.";
        Map<String, PlaytimeRewardDefinition> milestones = new LinkedHashMap<>();
        for (String id : view.getSectionKeys(root + "milestones")) {
            String p = root + "milestones." + id + ".";
            Duration required = view.getDuration(p + "playtime"); Duration repeat = view.getDuration(p + "repeat-every");
            // An unknown material name falls back to a clock icon.
            Material icon = Material.matchMaterial(view.getString(p + "material", "CLOCK")); if (icon == null) icon = Material.CLOCK;
            String name = view.getString(p + "name", "&a" + id);
            List<String> lore = view.getStringList(p + "lore");
            // money is parsed as a BigDecimal, so text that is not a number throws
            // NumberFormatException and fails the load.
            BigDecimal money = new BigDecimal(view.getString(p + "money", "0"));
            int xp = view.getInt(p + "xp", 0, Integer.MAX_VALUE);
            List<PlaytimeRewardDefinition.ItemReward> items = readItems(view, p + "items");
            List<String> commands = view.getStringList(p + "commands");
            // Volume is read within 0 to 10 and pitch within 0.5 to 2. The sound name is only
            // resolved when the reward is granted.
            String sound = view.getString(p + "sound.name", "ENTITY_PLAYER_LEVELUP"); float volume = (float) view.getDouble(p + "sound.volume", 0D, 10D); float pitch = (float) view.getDouble(p + "sound.pitch", 0.5D, 2D);
            // Keys are lowercased to match the lowercased lookup in claim. Two keys differing only
            // in case collapse into one entry, and the later one wins.
            milestones.put(id.toLowerCase(Locale.ROOT), new PlaytimeRewardDefinition(id.toLowerCase(Locale.ROOT), required, repeat, icon, name, lore, money, xp, items, commands, sound, volume, pitch));
        }
        if (milestones.isEmpty()) throw new IllegalStateException("Playtime Rewards requires at least one milestone.");
        // Map.copyOf makes the milestones unmodifiable but does not keep their configured order,
        // which is why the GUI and the id list sort them.
        return new PlaytimeRewardsSettings(view.getString(root + "server-id", "local"), view.getBoolean(root + "exclude-afk", true), view.getDuration(root + "scan-interval"), view.getDuration(root + "flush-interval"), view.getInt(root + "gui.rows", 1, 6), view.getString(root + "gui.title", "&8Playtime Rewards"), Map.copyOf(milestones));
    }
    private static List<PlaytimeRewardDefinition.ItemReward> readItems(ConfigView view, String path) {
        List<PlaytimeRewardDefinition.ItemReward> result = new ArrayList<>();
        for (String key : view.getSectionKeys(path)) {
            // Unlike the icon, an item with an unknown material is skipped rather than replaced.
            String p = path + "." + key + "."; Material material = Material.matchMaterial(view.getString(p + "material", "STONE")); if (material == null) continue;
            result.add(new PlaytimeRewardDefinition.ItemReward(material, view.getInt(p + "amount", 1, 64), view.getString(p + "name", ""), view.getStringList(p + "lore")));
        }
        return List.copyOf(result);
    }
}
