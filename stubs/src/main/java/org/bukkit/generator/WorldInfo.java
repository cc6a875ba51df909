// Stand-in for the Bukkit API type org.bukkit.generator.WorldInfo (only the members NexCore uses).
package org.bukkit.generator;

import java.util.UUID;

import org.bukkit.World;

public interface WorldInfo {
    String getName();

    UUID getUID();

    World.Environment getEnvironment();

    int getMinHeight();

    int getMaxHeight();
}
