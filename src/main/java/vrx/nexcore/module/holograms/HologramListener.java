/*
 * Forwards player events to the hologram service: joins and quits go to the join and quit
 * handlers, while world changes and teleports only invalidate the player's placeholder cache and
 * force the next scan. MONITOR priority runs these after other handlers have decided the event,
 * and ignoreCancelled skips teleports that were cancelled by then.
 */
package vrx.nexcore.module.holograms;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class HologramListener implements Listener {
    private final HologramService service;

    public HologramListener(HologramService service) {
        this.service = service;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent event) {
        service.handleJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        service.handleQuit(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void world(PlayerChangedWorldEvent event) {
        service.invalidate(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void teleport(PlayerTeleportEvent event) {
        service.invalidate(event.getPlayer());
    }
}
