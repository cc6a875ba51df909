// Stand-in for the Bukkit API type org.bukkit.block.BlockFace (only the members NexCore uses).
package org.bukkit.block;

public enum BlockFace {
    NORTH, EAST, SOUTH, WEST, UP, DOWN, SELF
}
