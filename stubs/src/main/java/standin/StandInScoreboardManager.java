// Stand-in server: ScoreboardManager with the main scoreboard.
package standin;

import org.bukkit.scoreboard.ScoreboardManager;

/** The main scoreboard every player starts with, and new ones. */
final class StandInScoreboardManager implements ScoreboardManager {
    private final StandInScoreboard main = new StandInScoreboard();

    @Override
    public StandInScoreboard getMainScoreboard() {
        return main;
    }

    @Override
    public StandInScoreboard getNewScoreboard() {
        return new StandInScoreboard();
    }
}
