// Stand-in for the Bukkit API type org.bukkit.boss.BarColor (only the members NexCore uses).
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
