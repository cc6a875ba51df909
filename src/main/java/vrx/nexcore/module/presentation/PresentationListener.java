/*
 * Turns Bukkit join, respawn and quit events into presentation work. Join and respawn triggers are
 * deferred to the next tick through the service and dropped if the player has gone offline by
 * then, while quit removes the player from the service at once. First joins always trigger
 * first-join, and other joins are handled here only when the network bridge cannot take them over.
 */
package vrx.nexcore.module.presentation;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

import vrx.nexcore.network.NetworkBridgeService;

final class PresentationListener implements Listener {
    private final PresentationService service;
    private final NetworkBridgeService networkBridge;

    PresentationListener(PresentationService service, NetworkBridgeService networkBridge) {
        this.service = service;
        this.networkBridge = networkBridge;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // First-join status is read during the event and carried into the deferred task.
        boolean firstJoin = !event.getPlayer().hasPlayedBefore();
        service.scheduleNextTick(() -> {
            if (!event.getPlayer().isOnline()) {
                return;
            }
            if (firstJoin) {
                service.trigger(event.getPlayer(), "first-join");
            } else if (networkBridge == null || !networkBridge.supportsProtocol(3)) {
                // With this setting on, a returning join is treated as a server switch with an
                // empty previous server instead of a plain join trigger.
                if (service.returningJoinAsServerSwitch()) {
                    service.handleServerSwitch(event.getPlayer(), "");
                } else {
                    service.trigger(event.getPlayer(), "join");
                }
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        service.scheduleNextTick(() -> {
            if (event.getPlayer().isOnline()) {
                service.trigger(event.getPlayer(), "respawn");
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        service.remove(event.getPlayer());
    }
}
