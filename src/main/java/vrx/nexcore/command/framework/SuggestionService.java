/*
 * Builds tab-completion lists by keeping only the candidates whose lower-cased form starts with
 * the lower-cased typed prefix, in the order the source collection yields them. The player and
 * world helpers read live names from the Bukkit server and pass them through that same filter.
 */
package vrx.nexcore.command.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Case-insensitive prefix suggestions for tab completion. */
public final class SuggestionService {
    private SuggestionService() {
    }

    /**
     * A null prefix becomes the empty string, which every string starts with, so all non-null
     * values pass. Null entries are always skipped. Example: prefix "St" keeps "steve" and "Stone"
     * but drops "ast".
     */
    public static List<String> filter(Collection<String> values, String prefix) {
        String lower = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value != null && value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                result.add(value);
            }
        }
        return result;
    }

    public static List<String> onlinePlayers(String prefix) {
        return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), prefix);
    }

    public static List<String> worlds(String prefix) {
        return filter(Bukkit.getWorlds().stream().map(World::getName).toList(), prefix);
    }

    /**
     * Players come first, then worlds. A name that is both a player and a world appears twice,
     * because duplicates are not removed.
     */
    public static List<String> onlinePlayersAndWorlds(String prefix) {
        List<String> result = new ArrayList<>(onlinePlayers(prefix));
        result.addAll(worlds(prefix));
        return result;
    }
}
