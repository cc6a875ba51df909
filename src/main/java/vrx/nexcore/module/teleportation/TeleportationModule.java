/*
 * Manages the teleportation lifecycle. onEnable requires a connected database, builds the
 * settings, history, warmup and request services (the request service uses the first two), and
 * registers seven commands on one executor plus a listener. It also subscribes to network SETTINGS
 * updates when a sync service exists and loads settings for players already online. onDisable
 * unregisters the commands, closes the subscription, shuts down the services in turn and nulls
 * every reference. The services are created here and shared by reference, so the command and the
 * listener see the same pending requests, warmups and history.
 */
package vrx.nexcore.module.teleportation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.network.NetworkBridgeService;
import vrx.nexcore.network.NetworkPersistentSyncService;
import vrx.nexcore.service.MessageService;

/** Wires teleport requests, the /tptoggle setting, /back history and warmups into commands and a listener. */
public final class TeleportationModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    private final NetworkBridgeService bridge;
    private final NetworkPersistentSyncService networkSync;
    private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>();
    /**
     * These service fields are null whenever the module is disabled.
     */
    private TeleportSettingsService settings;
    private TeleportHistoryService history;
    private TeleportWarmupService warmups;
    private TeleportRequestService requests;
    private AutoCloseable syncRegistration;

    public TeleportationModule(JavaPlugin plugin, ConfigService configs, DatabaseManager database, MessageService messages,
                               NetworkBridgeService bridge, NetworkPersistentSyncService networkSync) {
        super(plugin, "teleportation", "Teleportation");
        this.plugin = plugin;
        this.configs = configs;
        this.database = database;
        this.messages = messages;
        this.bridge = bridge;
        this.networkSync = networkSync;
    }

    @Override
    protected void onEnable() {
        // Throws before anything is created or registered, so a failed enable leaves no commands
        // or listeners.
        if (!database.isConnected()) throw new IllegalStateException("Teleportation requires an initialized database.");
        settings = new TeleportSettingsService(database);
        history = new TeleportHistoryService();
        warmups = new TeleportWarmupService(plugin, configs, messages);
        // Created last, because it needs the settings and warmup services built just before it.
        requests = new TeleportRequestService(plugin, configs, messages, settings, warmups, bridge);
        TeleportationCommand executor = new TeleportationCommand(messages, requests, settings, history, warmups);
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        commands.add(registry.register("tpa", List.of(), "Ask to teleport to a player.", "/tpa <player>", executor));
        commands.add(registry.register("tpahere", List.of(), "Ask a player to teleport to you.", "/tpahere <player>", executor));
        commands.add(registry.register("tpaccept", List.of(), "Accept a teleport request.", "/tpaccept [player]", executor));
        commands.add(registry.register("tpdeny", List.of(), "Deny a teleport request.", "/tpdeny [player]", executor));
        commands.add(registry.register("tpacancel", List.of(), "Cancel your teleport requests.", "/tpacancel", executor));
        commands.add(registry.register("tptoggle", List.of(), "Toggle incoming teleport requests.", "/tptoggle", executor));
        commands.add(registry.register("back", List.of(), "Return to your previous location.", "/back", executor));
        registerListener(new TeleportationListener(settings, requests, history, warmups));
        // Without a sync service, no subscription is made; the returned handle is closed in
        // onDisable.
        if (networkSync != null) syncRegistration = networkSync.register(NetworkPersistentSyncService.DataType.SETTINGS, this::reloadSetting);
        // Players online at enable did not join after the listener existed, so their settings are
        // loaded here.
        for (Player player : plugin.getServer().getOnlinePlayers()) settings.load(player);
    }

    /**
     * The key is a player UUID string; players not on this server are skipped, and the null check
     * covers a callback that arrives after disable.
     */
    private void reloadSetting(String key) {
        try {
            // UUID.fromString throws IllegalArgumentException for a malformed key, which the catch
            // absorbs.
            Player player = plugin.getServer().getPlayer(UUID.fromString(key));
            if (player != null && settings != null) settings.load(player);
        } catch (IllegalArgumentException ignored) {
            // Keys that are not UUIDs are skipped.
        }
    }

    @Override
    protected void onDisable() throws Exception {
        for (DynamicCommandRegistry.RegisteredCommand command : List.copyOf(commands)) command.unregister();
        commands.clear();
        // Closed and nulled first so no sync callback arrives during the teardown below.
        if (syncRegistration != null) {
            syncRegistration.close();
            syncRegistration = null;
        }
        // Each call is guarded because enable may have stopped partway; if the database check
        // threw, every service is still null.
        if (requests != null) requests.close();
        if (warmups != null) warmups.shutdown();
        if (history != null) history.clear();
        if (settings != null) settings.clear();
        requests = null;
        warmups = null;
        history = null;
        settings = null;
    }
}
