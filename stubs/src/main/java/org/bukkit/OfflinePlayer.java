// Stand-in for the Bukkit API type org.bukkit.OfflinePlayer (only the members NexCore uses).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    Player getPlayer();

    boolean isWhitelisted();

    void setWhitelisted(boolean value);
}
