// Stand-in for the Bukkit API type org.bukkit.block.Block (only the members NexCore uses).
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();

    boolean isLiquid();

    boolean isPassable();
}
