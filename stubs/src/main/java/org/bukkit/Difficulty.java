// Stand-in for the Bukkit API type org.bukkit.Difficulty (only the members NexCore uses).
package org.bukkit;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
