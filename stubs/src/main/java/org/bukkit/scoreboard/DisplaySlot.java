// Stand-in for the Bukkit API type org.bukkit.scoreboard.DisplaySlot (only the members NexCore uses).
package org.bukkit.scoreboard;

public enum DisplaySlot {
    BELOW_NAME, PLAYER_LIST, SIDEBAR
}
