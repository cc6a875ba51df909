/*
 * Forwards every player join and quit to the broadcast service at default priority, without
 * reading or changing the events. The listener keeps no state, and what happens on each event is
 * left to the service.
 */
package vrx.nexcore.module.broadcast;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Hands joins and quits to the broadcast service for its join message. */
public final class BroadcastsListener implements Listener {
    private final BroadcastService service;

    public BroadcastsListener(BroadcastService service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        service.handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        service.handleQuit(event.getPlayer());
    }
}
