/*
 * Hooks the admin panel into the NexCore module lifecycle. onEnable builds one AdminPanelService,
 * and both the listener and the /adminpanel command (alias "ap") share it. onReload hands off to
 * that service. onDisable unregisters the command and drops the service.
 */
package vrx.nexcore.module.adminpanel;

import java.util.List;

import org.bukkit.plugin.Plugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.ModuleManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

public final class AdminPanelModule extends NexCoreModule {
    private final Plugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    private final ModuleManager modules;
    private DynamicCommandRegistry.RegisteredCommand command;
    private AdminPanelService service;

    public AdminPanelModule(Plugin plugin, ConfigService configs, DatabaseManager database,
            MessageService messages, ModuleManager modules) {
        super(plugin, "admin-panel", "Admin Panel");
        this.plugin = plugin;
        this.configs = configs;
        this.database = database;
        this.messages = messages;
        this.modules = modules;
    }

    @Override
    protected void onEnable() {
        // Each enable builds a fresh service, so settings and state from an earlier enable are not
        // carried over.
        service = new AdminPanelService(plugin, configs, database, messages, modules);
        registerListener(new AdminPanelListener(service));
        // The returned registration is kept because onDisable needs it to remove the command
        // again.
        command = new DynamicCommandRegistry(plugin).register(
                "adminpanel", List.of("ap"), "Open the NexCore ingame administration panel.", "/adminpanel",
                new AdminPanelCommand(service, database));
    }

    @Override
    protected void onReload() {
        // The null check makes a reload before enable, or after disable, do nothing.
        if (service != null) {
            service.reload();
        }
    }

    @Override
    protected void onDisable() {
        if (command != null) {
            command.unregister();
            command = null;
        }
        // Clearing the field keeps later onReload calls as no-ops until the next enable.
        service = null;
    }
}
