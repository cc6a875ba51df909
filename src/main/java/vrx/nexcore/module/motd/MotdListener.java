/*
 * Forwards every server-list ping to MotdService at HIGH priority, so MOTD changes made by
 * lower-priority listeners are already visible.
 */
package vrx.nexcore.module.motd;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

public final class MotdListener implements Listener {
    private final MotdService service;
    public MotdListener(MotdService service) { this.service = service; }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPing(ServerListPingEvent event) { service.apply(event); }
}
