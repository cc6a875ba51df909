/*
 * Assembles the homes feature when the module is enabled and takes it apart when it is disabled.
 * onEnable requires a connected database. It then creates the teleport service, the HomesService
 * (published in Bukkit's services manager) and the GUI. It registers one executor shared by four
 * dynamically registered commands, adds the listener, subscribes to network profile changes and
 * preloads homes for players already online. onDisable releases these in roughly reverse order and
 * nulls the fields, so a later enable starts fresh.
 */
package vrx.nexcore.module.homes;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.network.NetworkPersistentSyncService;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.MessageService;

/** Registers the home commands, GUI, warmup listener and the HomesService used by the web panel. */
public final class HomesModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    private final PlaceholderManager placeholders;
    private final NetworkPersistentSyncService networkSync;
    /**
     * Registration handles are kept so that onDisable can unregister exactly what onEnable added.
     */
    private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>();
    /**
     * Null while the module is disabled.
     */
    private HomesService service;
    private HomeTeleportService teleports;
    /**
     * Handle of the network subscription, closed and nulled on disable.
     */
    private AutoCloseable syncRegistration;

    public HomesModule(JavaPlugin plugin, ConfigService configs, DatabaseManager database, MessageService messages,
                       PlaceholderManager placeholders, NetworkPersistentSyncService networkSync) {
        super(plugin, "homes", "Homes");
        this.plugin = plugin;
        this.configs = configs;
        this.database = database;
        this.messages = messages;
        this.placeholders = placeholders;
        this.networkSync = networkSync;
    }

    @Override
    protected void onEnable() {
        // Throwing here stops enabling before any service, command or listener is registered.
        if (!database.isConnected()) throw new IllegalStateException("Homes requires an initialized database.");
        teleports = new HomeTeleportService(plugin, configs, messages);
        service = new HomesService(database, messages, new HomeLimitService(configs), placeholders, networkSync);
        // Published so that other code can look up the same HomesService instance through Bukkit's
        // services manager.
        Bukkit.getServicesManager().register(HomesService.class, service, plugin, ServicePriority.Normal);
        HomesGui gui = new HomesGui(database, configs, messages, service, teleports);
        // One executor serves all four commands.
        HomesCommand executor = new HomesCommand(database, messages, service, gui, teleports);
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        commands.add(registry.register("home", List.of(), "Teleport to one of your homes.", "/home [name|player:home]", executor));
        commands.add(registry.register("homes", List.of(), "Open your homes menu.", "/homes [player]", executor));
        commands.add(registry.register("sethome", List.of(), "Set a home at your location.", "/sethome <name> OR /sethome <player> <name>", executor));
        commands.add(registry.register("delhome", List.of(), "Delete one of your homes.", "/delhome <name>", executor));
        registerListener(new HomesListener(service, teleports, gui));
        // When another server reports a profile change, refresh runs with the changed player's
        // key. This step is skipped when no network sync exists.
        if (networkSync != null) syncRegistration = networkSync.register(NetworkPersistentSyncService.DataType.PROFILES, service::refresh);
        // Players who joined before this listener existed get their homes cached now.
        for (Player player : plugin.getServer().getOnlinePlayers()) service.preload(player.getUniqueId());
    }

    @Override
    protected void onDisable() throws Exception {
        // Iterates a copy and then clears the list, so a later enable starts without stale
        // handles.
        for (DynamicCommandRegistry.RegisteredCommand command : List.copyOf(commands)) command.unregister();
        commands.clear();
        if (syncRegistration != null) {
            syncRegistration.close();
            syncRegistration = null;
        }
        // The null checks cover an onEnable that threw before these fields were set.
        if (teleports != null) teleports.shutdown();
        teleports = null;
        if (service != null) {
            // The service is withdrawn from the services manager before its cache is emptied.
            Bukkit.getServicesManager().unregister(HomesService.class, service);
            service.clear();
        }
        service = null;
    }
}
