/*
 * Reads the presentation section of the modules config into one immutable record, which covers
 * global values, named animations and per-event definitions. Event and animation ids become
 * lowercase map keys, so two ids that differ only in case collide and the later one wins. Enum
 * names for game modes, bar colours and bar styles go through valueOf, so one unknown name throws
 * and stops the whole load. The final maps come from Map.copyOf and do not keep config order,
 * which is why callers sort them.
 */
package vrx.nexcore.module.presentation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

record PresentationSettings(String serverId, String staffPermission, Duration tickInterval,
                            Duration placeholderCache, Map<String, PresentationAnimation> animations,
                            Map<String, PresentationDefinition> definitions, boolean returningJoinAsServerSwitch) {

    static PresentationSettings load(ConfigService configs) {
        ConfigView view = configs.view(ConfigFile.MODULES);
        String base = "modules.presentation.";
        Map<String, PresentationAnimation> animations = new LinkedHashMap<>();
        for (String id : view.getSectionKeys(base + "animations")) {
            String path = base + "animations." + id + '.';
            // The animation keeps its id as written, but the map key is lowercased, and render
            // looks it up by that key.
            animations.put(id.toLowerCase(Locale.ROOT), new PresentationAnimation(id, view.getDuration(path + "interval"),
                    view.getStringList(path + "frames")));
        }
        Map<String, PresentationDefinition> definitions = new LinkedHashMap<>();
        for (String id : view.getSectionKeys(base + "events")) {
            String p = base + "events." + id + '.';
            List<GameMode> modes = new ArrayList<>();
            for (String raw : view.getStringList(p + "conditions.gamemodes")) {
                // Names are trimmed and uppercased, so " creative" becomes CREATIVE.
                modes.add(GameMode.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            }
            PresentationCondition condition = new PresentationCondition(
                    view.getStringList(p + "conditions.worlds"),
                    view.getStringList(p + "conditions.servers"),
                    view.getStringList(p + "conditions.permissions"),
                    List.copyOf(modes),
                    parseAfk(view.getString(p + "conditions.afk")),
                    parseStaff(view.getString(p + "conditions.staff"))
            );
            boolean soundEnabled = view.getBoolean(p + "sound.enabled");
            // The sound name is read only when sound is enabled, so disabled events need no valid
            // name. The fallback is never played, because playback checks enabled.
            Sound sound = soundEnabled ? view.getSound(p + "sound.name") : Sound.BLOCK_NOTE_BLOCK_PLING;
            PresentationDefinition definition = new PresentationDefinition(
                    id.toLowerCase(Locale.ROOT),
                    view.getBoolean(p + "enabled"),
                    view.getInt(p + "priority", -100_000, 100_000),
                    view.getDuration(p + "delay"),
                    view.getDuration(p + "duration"),
                    view.getString(p + "title"),
                    view.getString(p + "subtitle"),
                    view.getInt(p + "title-times.fade-in", 0, 200),
                    view.getInt(p + "title-times.stay", 1, 1_200),
                    view.getInt(p + "title-times.fade-out", 0, 200),
                    view.getString(p + "actionbar"),
                    new PresentationDefinition.BossBarSpec(
                            view.getBoolean(p + "bossbar.enabled"),
                            view.getString(p + "bossbar.text"),
                            BarColor.valueOf(view.getString(p + "bossbar.color").toUpperCase(Locale.ROOT)),
                            BarStyle.valueOf(view.getString(p + "bossbar.style").toUpperCase(Locale.ROOT))
                    ),
                    new PresentationDefinition.SoundSpec(soundEnabled, sound,
                            (float) view.getDouble(p + "sound.volume", 0D, 10D),
                            (float) view.getDouble(p + "sound.pitch", 0.5D, 2D)),
                    view.getBoolean(p + "countdown.enabled"),
                    view.getString(p + "countdown.format"),
                    condition
            );
            // Keyed by the lowercased id, which is the form trigger and hasEvent look up.
            definitions.put(definition.id(), definition);
        }
        // Map.copyOf makes the maps immutable and drops insertion order.
        return new PresentationSettings(view.getString(base + "server-id"), view.getString(base + "staff-permission"),
                view.getDuration(base + "tick-interval"), view.getDuration(base + "placeholder-cache"),
                Map.copyOf(animations), Map.copyOf(definitions), view.getBoolean(base + "server-switch.returning-join-fallback"));
    }

    /**
     * Highest priority first. Entries with equal priority come out in the copied map's iteration
     * order, which is unspecified.
     */
    List<PresentationDefinition> orderedDefinitions() {
        return definitions.values().stream()
                .sorted(Comparator.comparingInt(PresentationDefinition::priority).reversed())
                .toList();
    }

    /**
     * Any text other than "afk" or "active", compared after trimming and ignoring case, falls back
     * to ANY; parseStaff below follows the same scheme.
     */
    private static PresentationCondition.AfkMode parseAfk(String value) {
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "afk" -> PresentationCondition.AfkMode.AFK;
            case "active" -> PresentationCondition.AfkMode.ACTIVE;
            default -> PresentationCondition.AfkMode.ANY;
        };
    }

    private static PresentationCondition.StaffMode parseStaff(String value) {
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "staff" -> PresentationCondition.StaffMode.STAFF;
            case "player" -> PresentationCondition.StaffMode.PLAYER;
            default -> PresentationCondition.StaffMode.ANY;
        };
    }
}
