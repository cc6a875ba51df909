// Stand-in for the Bukkit API type org.bukkit.scoreboard.ScoreboardManager (only the members NexCore uses).
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();

    Scoreboard getNewScoreboard();
}
