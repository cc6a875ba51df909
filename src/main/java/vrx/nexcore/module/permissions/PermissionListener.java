/*
 * Routes Bukkit player and plugin events to PermissionService: a player is attached on join,
 * detached by UUID on quit and refreshed on world change, and all state is invalidated when a
 * plugin enables.
 */
package vrx.nexcore.module.permissions;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginEnableEvent;

public final class PermissionListener implements Listener {
    private final PermissionService service;

    public PermissionListener(PermissionService service) {
        this.service = service;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        this.service.attach(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        this.service.detach(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onWorld(PlayerChangedWorldEvent e) {
        this.service.refreshOnline(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent e) {
        // Bukkit fires this for each plugin that enables, so invalidateAll can run many times
        // during startup.
        this.service.invalidateAll();
    }
}
