/*
 * Holds the criteria a player must meet for a layout to apply; in TablistService.matches, empty
 * lists and State.ANY impose no restriction.
 */
package vrx.nexcore.module.display.tablist;

import java.util.List;

import org.bukkit.GameMode;

public record TablistCondition(
    List<String> worlds,
    List<String> servers,
    List<String> permissions,
    List<String> groups,
    List<GameMode> gameModes,
    State afk,
    State staff
) {
    /**
     * ANY ignores the flag, TRUE requires it to be set, and FALSE requires it to be unset.
     */
    public enum State { ANY, TRUE, FALSE }
}
