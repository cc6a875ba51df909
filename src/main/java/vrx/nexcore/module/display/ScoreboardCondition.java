package vrx.nexcore.module.display;

import java.util.List;

import org.bukkit.GameMode;

/** When a scoreboard layout applies: empty lists match everyone, the states test AFK and staff mode. */
public record ScoreboardCondition(
    List<String> worlds,
    List<String> servers,
    List<String> permissions,
    List<String> groups,
    List<GameMode> gameModes,
    State afk,
    State staff
) {
    public enum State { ANY, TRUE, FALSE }
}
