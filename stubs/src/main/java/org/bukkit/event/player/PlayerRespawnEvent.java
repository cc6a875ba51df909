// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerRespawnEvent (only the members NexCore uses).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private Location respawnLocation;
    private final boolean isBedSpawn;
    private final boolean isAnchorSpawn;

    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation, boolean isBedSpawn, boolean isAnchorSpawn) {
        super(respawnPlayer);
        this.respawnLocation = respawnLocation;
        this.isBedSpawn = isBedSpawn;
        this.isAnchorSpawn = isAnchorSpawn;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    public void setRespawnLocation(Location respawnLocation) {
        // Here only null is rejected, with a NullPointerException. Bukkit throws
        // IllegalArgumentException for null, and also for a location that has no world.
        this.respawnLocation = java.util.Objects.requireNonNull(respawnLocation, "Respawn location can not be null");
    }

    public boolean isBedSpawn() {
        return isBedSpawn;
    }

    public boolean isAnchorSpawn() {
        return isAnchorSpawn;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
