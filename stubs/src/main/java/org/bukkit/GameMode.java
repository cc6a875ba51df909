// Stand-in for the Bukkit API type org.bukkit.GameMode (only the members NexCore uses).
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
