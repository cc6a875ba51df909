/*
 * Wires up the config editor: one ConfigEditorService is built here, register attaches a listener
 * that shares that same service, and open delegates to it; clicks are handled only after register
 * has run.
 */
package vrx.nexcore.configeditor;

import org.bukkit.entity.Player;

import vrx.nexcore.main;

public final class ConfigEditorController {

    private final main plugin;
    private final ConfigEditorService service;

    public ConfigEditorController(main plugin) {
        this.plugin = plugin;
        this.service = new ConfigEditorService(plugin);
    }

    public void register() {
        plugin.getServer().getPluginManager().registerEvents(new ConfigEditorListener(service), plugin);
    }

    public void open(Player player) {
        service.open(player);
    }
}
