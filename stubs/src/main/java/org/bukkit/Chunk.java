// Stand-in for the Bukkit API type org.bukkit.Chunk (only the members NexCore uses).
package org.bukkit;

public interface Chunk {
}
