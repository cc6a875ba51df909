/*
 * Builds the immutable scoreboard configuration from the modules config under
 * modules.display.scoreboard: animations keyed by lowercased id, then layouts with their display
 * conditions, sorted so the highest priority comes first. ScoreboardService relies on that order,
 * taking the first matching layout, and on the lowercased lists when matching worlds, servers and
 * groups.
 */
package vrx.nexcore.module.display;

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

public record ScoreboardSettings(
    boolean defaultEnabled,
    String serverId,
    String staffPermission,
    Duration placeholderCache,
    Map<String, ScoreboardAnimation> animations,
    List<ScoreboardLayout> layouts
) {

    public static ScoreboardSettings load(final ConfigService configs) {
        final ConfigView view = configs.view(ConfigFile.MODULES);
        final String root = "modules.display.scoreboard";
        final Map<String, ScoreboardAnimation> animations = new LinkedHashMap<>();
        for (final String id : view.getSectionKeys(root + ".animations")) {
            final String base = root + ".animations." + id;
            // Keys are lowercased, so {anim:...} tokens must use the lowercase id, while the
            // animation keeps the id as written.
            animations.put(id.toLowerCase(Locale.ROOT), new ScoreboardAnimation(
                id,
                view.getDuration(base + ".interval"),
                view.getStringList(base + ".frames")
            ));
        }

        final List<ScoreboardLayout> layouts = new ArrayList<>();
        for (final String id : view.getSectionKeys(root + ".layouts")) {
            final String base = root + ".layouts." + id;
            final List<GameMode> gameModes = new ArrayList<>();
            for (final String raw : view.getStringList(base + ".conditions.gamemodes")) {
                // Names are trimmed and uppercased before lookup, so " survival " becomes
                // SURVIVAL; an unknown name makes valueOf throw IllegalArgumentException and the
                // load fails.
                gameModes.add(GameMode.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            }

            layouts.add(new ScoreboardLayout(
                id,
                view.getInt(base + ".priority", -100_000, 100_000),
                view.getDuration(base + ".update-interval"),
                view.getString(base + ".title"),
                view.getStringList(base + ".lines"),
                new ScoreboardCondition(
                    lower(view.getStringList(base + ".conditions.worlds")),
                    lower(view.getStringList(base + ".conditions.servers")),
                    view.getStringList(base + ".conditions.permissions"),
                    lower(view.getStringList(base + ".conditions.groups")),
                    List.copyOf(gameModes),
                    parseState(view.getString(base + ".conditions.afk")),
                    parseState(view.getString(base + ".conditions.staff"))
                )
            ));
        }
        // Higher priority first, ties broken by id in ascending order; for example priorities 10
        // (b), 10 (a) and 5 (c) sort to a, b, c.
        layouts.sort(Comparator.comparingInt(ScoreboardLayout::priority)
            .reversed()
            .thenComparing(ScoreboardLayout::id));

        return new ScoreboardSettings(
            view.getBoolean(root + ".default-enabled", true),
            view.getString(root + ".server-id"),
            view.getPermission(root + ".staff-permission"),
            view.getDuration(root + ".placeholder-cache"),
            Map.copyOf(animations),
            List.copyOf(layouts)
        );
    }

    /**
     * Maps the afk and staff options, ignoring case and surrounding spaces; for example " Staff "
     * gives TRUE, and any unrecognised word gives ANY.
     */
    private static ScoreboardCondition.State parseState(final String value) {
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true", "yes", "afk", "staff" -> ScoreboardCondition.State.TRUE;
            case "false", "no", "active", "player" -> ScoreboardCondition.State.FALSE;
            default -> ScoreboardCondition.State.ANY;
        };
    }

    /**
     * Lowercases with the root locale so matching does not depend on the server's default locale.
     */
    private static List<String> lower(final List<String> values) {
        return values.stream().map(value -> value.toLowerCase(Locale.ROOT)).toList();
    }
}
