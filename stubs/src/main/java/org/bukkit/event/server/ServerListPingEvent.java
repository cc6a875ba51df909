// Stand-in for the Bukkit API type org.bukkit.event.server.ServerListPingEvent (only the members NexCore uses).
package org.bukkit.event.server;

import java.net.InetAddress;
import java.util.Iterator;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.util.CachedServerIcon;

public class ServerListPingEvent extends ServerEvent implements Iterable<Player> {
    private static final HandlerList HANDLERS = new HandlerList();
    private static final int MAGIC_PLAYER_COUNT = Integer.MIN_VALUE;
    private final String hostname;
    private String motd;
    private final int numPlayers;
    private int maxPlayers;

    /**
     * The address argument is ignored here. Bukkit keeps it and returns it from getAddress.
     */
    public ServerListPingEvent(String hostname, InetAddress address, String motd, int numPlayers, int maxPlayers) {
        super(true);
        this.hostname = hostname;
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    protected ServerListPingEvent(String hostname, InetAddress address, String motd, int maxPlayers) {
        this(hostname, address, motd, MAGIC_PLAYER_COUNT, maxPlayers);
    }

    public String getHostname() {
        return hostname;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public int getNumPlayers() {
        if (numPlayers != MAGIC_PLAYER_COUNT) return numPlayers;
        int count = 0;
        for (Player ignored : this) count++;
        return count;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public void setServerIcon(CachedServerIcon icon) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<Player> iterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
