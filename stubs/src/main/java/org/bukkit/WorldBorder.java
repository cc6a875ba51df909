// Stand-in for the Bukkit API type org.bukkit.WorldBorder (only the members NexCore uses).
package org.bukkit;

public interface WorldBorder {
    Location getCenter();

    double getSize();
}
