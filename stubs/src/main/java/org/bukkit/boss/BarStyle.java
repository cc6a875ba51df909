// Stand-in for the Bukkit API type org.bukkit.boss.BarStyle (only the members NexCore uses).
package org.bukkit.boss;

public enum BarStyle {
    SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20
}
