/*
 * Applies the service's maintenance state to joining players and to server-list pings. Logins are
 * refused unless the player can bypass.
 */
package vrx.nexcore.module.maintenance;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.server.ServerListPingEvent;

public final class MaintenanceListener implements Listener {

    private final MaintenanceService service;

    public MaintenanceListener(MaintenanceService service) {
        this.service = service;
    }

    /**
     * HIGHEST priority lets this decision run after most other login handlers.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerLoginEvent event) {
        if (service.isMaintenanceActive() && !service.isBypass(event.getPlayer())) {
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, service.joinDenyMessage());
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPing(ServerListPingEvent event) {
        String motd = service.motd(System.currentTimeMillis());
        // A null or blank result leaves the server's normal MOTD untouched.
        if (motd != null && !motd.isBlank()) {
            event.setMotd(motd);
        }
    }
}
