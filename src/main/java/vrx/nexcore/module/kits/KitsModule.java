/*
 * Connects the kits feature to the module lifecycle. Enabling requires a connected database,
 * builds KitService from the configured settings and publishes it in Bukkit's services manager. It
 * then creates the GUI and command executor, registers /kit and /kits, and registers the join and
 * GUI listeners. Reload passes freshly loaded settings to the existing service, and disable
 * unregisters the commands and the service.
 */
package vrx.nexcore.module.kits;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

public final class KitsModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService config;
    private final DatabaseManager database;
    private final MessageService messages;
    private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>();
    private KitService service;

    public KitsModule(JavaPlugin plugin, ConfigService config, DatabaseManager database, MessageService messages) {
        super(plugin, "kits", "Kits");
        this.plugin = plugin; this.config = config; this.database = database; this.messages = messages;
    }

    @Override
    protected void onEnable() {
        // Throwing here stops the module from enabling before any command or listener is
        // registered.
        if (!database.isConnected()) throw new IllegalStateException("Kits requires an initialized database.");
        this.service = new KitService(plugin, database, messages, KitSettings.load(config));
        Bukkit.getServicesManager().register(KitService.class, service, plugin, ServicePriority.Normal);
        KitsGui gui = new KitsGui(plugin, service, messages);
        KitsCommand executor = new KitsCommand(plugin, service, gui, messages);
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        // Both commands share one executor. Their handles are kept so onDisable can unregister
        // them.
        commands.add(registry.register("kit", List.of(), "Claims or manages kits.", "/kit <name>", executor));
        commands.add(registry.register("kits", List.of(), "Opens the kits menu.", "/kits", executor));
        registerListener(new KitsListener(service));
        registerListener(new KitsGuiListener(plugin, service, gui, messages));
    }

    /**
     * Reuses the service built in onEnable, so the GUI, listeners and executor keep their
     * references and see the new settings.
     */
    @Override protected void onReload() { service.reload(KitSettings.load(config)); }
    @Override protected void onDisable() {
        // The handles are cleared after unregistering, so a later onEnable starts with an empty
        // list.
        for (DynamicCommandRegistry.RegisteredCommand command : List.copyOf(commands)) command.unregister();
        commands.clear();
        if (service != null) Bukkit.getServicesManager().unregister(KitService.class, service);
        service = null;
    }
}
