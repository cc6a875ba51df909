// Stand-in for the Bukkit API type org.bukkit.plugin.ServicePriority.
package org.bukkit.plugin;

/** Ranks providers of one service; the highest wins. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
