// Stand-in for the Bukkit API type org.bukkit.scoreboard.Scoreboard (only the members NexCore uses).
package org.bukkit.scoreboard;

public interface Scoreboard {
    Team getTeam(String teamName);

    Team registerNewTeam(String name);

    Team getEntryTeam(String entry);

    Objective registerNewObjective(String name, String criteria, String displayName);

    void resetScores(String entry);
}
