/*
 * Wires the health center to the server. register installs one listener that shares the
 * controller's service, and open shows the overview page to a player.
 */
package vrx.nexcore.health;

import org.bukkit.entity.Player;

import vrx.nexcore.main;

public final class HealthCenterController {
    private final main plugin;
    private final HealthCenterService service;

    public HealthCenterController(main plugin) {
        this.plugin = plugin;
        this.service = new HealthCenterService(plugin);
    }

    public void register() {
        plugin.getServer().getPluginManager().registerEvents(new HealthCenterListener(service), plugin);
    }

    public void open(Player player) {
        service.openOverview(player);
    }
}
