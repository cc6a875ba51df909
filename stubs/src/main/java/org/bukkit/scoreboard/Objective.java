// Stand-in for the Bukkit API type org.bukkit.scoreboard.Objective (only the members NexCore uses).
package org.bukkit.scoreboard;

public interface Objective {
    void setDisplayName(String displayName);

    void setDisplaySlot(DisplaySlot slot);

    Score getScore(String entry);
}
