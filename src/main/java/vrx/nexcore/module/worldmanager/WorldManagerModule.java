/*
 * Wires the world manager into the NexCore module lifecycle. Enabling builds the service, loads
 * its configuration, registers the event listener and the world command with the aliases
 * worldmanager and wm, then loads configured worlds and fills the importable-folder cache.
 * Reloading repeats the configuration load and cache refresh on the existing service. Disabling
 * unregisters the command and shuts the service down.
 */
package vrx.nexcore.module.worldmanager;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

/**
 * Optional NexCore module that manages Bukkit worlds through the {@code /world} command.
 */
public final class WorldManagerModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final MessageService messages;

    private DynamicCommandRegistry.RegisteredCommand command;
    private WorldManagerService service;

    public WorldManagerModule(JavaPlugin plugin, ConfigService configs, MessageService messages) {
        super(plugin, "world-manager", "World Manager");
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
    }

    @Override
    protected void onEnable() {
        service = new WorldManagerService(plugin, configs);
        // The configuration is loaded first, so the service has its settings before configured
        // worlds are loaded at the end of this method.
        service.reload();
        registerListener(new WorldManagerListener(service));

        WorldManagerCommand executor = new WorldManagerCommand(plugin, service, messages);
        command = new DynamicCommandRegistry(plugin).register(
            "world",
            List.of("worldmanager", "wm"),
            "Manage Bukkit worlds.",
            "/world <list|create|import|load|unload|tp|delete|setspawn|rule>",
            executor);

        service.loadConfiguredWorldsOnStartup();
        service.refreshImportableFolderCache();
    }

    @Override
    protected void onReload() {
        service.reload();
        service.refreshImportableFolderCache();
    }

    @Override
    protected void onDisable() {
        // The null checks let disable run even if enable stopped partway; clearing both fields
        // means a later enable starts from fresh objects.
        if (command != null) {
            command.unregister();
        }
        command = null;
        if (service != null) {
            service.shutdown();
        }
        service = null;
    }
}
