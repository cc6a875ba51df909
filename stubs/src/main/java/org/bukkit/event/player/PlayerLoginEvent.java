// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerLoginEvent (only the members NexCore uses).
package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerLoginEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private Result result = Result.ALLOWED;
    private String message = "";

    /**
     * The hostname and address arguments are ignored here. Bukkit keeps them for getHostname and
     * getAddress.
     */
    public PlayerLoginEvent(Player player, String hostname, InetAddress address) {
        super(player);
    }

    public Result getResult() {
        return result;
    }

    public String getKickMessage() {
        return message;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.message = message;
    }

    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
