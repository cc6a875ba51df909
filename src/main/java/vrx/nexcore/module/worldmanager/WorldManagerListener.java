/*
 * Forwards Bukkit world load and unload events to WorldManagerService: every world that loads is
 * handed over so stored settings can be applied, and every unloading world is reported to the
 * service.
 */
package vrx.nexcore.module.worldmanager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

public final class WorldManagerListener implements Listener {
    private final WorldManagerService service;

    public WorldManagerListener(WorldManagerService service) {
        this.service = service;
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        service.applyStoredSettings(event.getWorld());
    }

    @EventHandler
    public void onWorldUnload(WorldUnloadEvent event) {
        service.onWorldUnload(event.getWorld());
    }
}
