/*
 * Ties the presentation feature to the module lifecycle. Enabling builds the service from loaded
 * settings, registers the listener, subscribes to server-switch messages when a network bridge
 * exists, publishes the service as a PresentationHudProvider, starts the repeating tick task and
 * registers the titlemanager and hud commands. Reload hands fresh settings to the same service and
 * restarts the ticker, so a changed tick period takes effect. Disabling releases each of these and
 * nulls its field, skipping any that are still null.
 */
package vrx.nexcore.module.presentation;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.api.PresentationHudProvider;
import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.network.NetworkBridgeService;
import vrx.nexcore.network.protocol.BridgePayload;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.MessageService;

public final class PresentationModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final PlaceholderManager placeholders;
    private final MessageService messages;
    private final NetworkBridgeService networkBridge;

    /**
     * Null before enable and after disable, which onReload and dispatchServerSwitch check before
     * using it.
     */
    private PresentationService service;
    private BukkitTask ticker;
    private DynamicCommandRegistry.RegisteredCommand titleCommand;
    private DynamicCommandRegistry.RegisteredCommand hudCommand;
    private AutoCloseable switchSubscription;

    public PresentationModule(JavaPlugin plugin, ConfigService configs, PlaceholderManager placeholders,
            MessageService messages, NetworkBridgeService networkBridge) {
        super(plugin, "presentation", "Presentation HUD");
        this.plugin = plugin;
        this.configs = configs;
        this.placeholders = placeholders;
        this.messages = messages;
        this.networkBridge = networkBridge;
    }

    @Override
    protected void onEnable() {
        // The service is built first because the listener, provider registration, ticker and both
        // commands all take it.
        service = new PresentationService(plugin, placeholders, PresentationSettings.load(configs));
        registerListener(new PresentationListener(service, networkBridge));
        if (networkBridge != null) {
            // The handle is kept so onDisable can close the subscription.
            switchSubscription = networkBridge.onFeature("PRESENTATION_SERVER_SWITCH", this::handleServerSwitch);
        }
        Bukkit.getServicesManager().register(PresentationHudProvider.class, service, plugin, ServicePriority.Normal);
        restartTicker();
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        // Both commands share the service and the reload callback and differ only in mode, label
        // and usage text.
        titleCommand = registry.register("titlemanager", List.of(), "Manage NexCore presentation titles.",
                "/titlemanager <reload|test <type> [player]>",
                new PresentationCommand(service, messages, this::reloadPresentation, PresentationCommand.Mode.TITLE_MANAGER));
        hudCommand = registry.register("hud", List.of(), "Manage the NexCore HUD.",
                "/hud <toggle|reload|test <layout> [player]>",
                new PresentationCommand(service, messages, this::reloadPresentation, PresentationCommand.Mode.HUD));
    }

    @Override
    protected void onReload() {
        if (service != null) {
            service.reload(PresentationSettings.load(configs));
            restartTicker();
        }
    }

    @Override
    protected void onDisable() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        if (switchSubscription != null) {
            try {
                switchSubscription.close();
            } catch (Exception ignored) {
            }
            switchSubscription = null;
        }
        if (titleCommand != null) {
            titleCommand.unregister();
            titleCommand = null;
        }
        if (hudCommand != null) {
            hudCommand.unregister();
            hudCommand = null;
        }
        if (service != null) {
            Bukkit.getServicesManager().unregister(PresentationHudProvider.class, service);
            // The provider is unregistered before shutdown, so other code stops receiving this
            // service from the services manager first.
            service.shutdown();
            service = null;
        }
    }

    private void handleServerSwitch(String payload) {
        try {
            // The payload holds at least four fields: player UUID at index 0, previous server at 2
            // and destination at 3, with index 1 not used here; any runtime exception while
            // parsing, such as a malformed UUID, drops the message.
            String[] parts = BridgePayload.read(payload, 4);
            UUID playerId = UUID.fromString(parts[0]);
            String previousServer = parts[2];
            String destinationServer = parts[3];
            // The dispatch runs as a task on the server's main thread rather than directly in the
            // bridge callback.
            Bukkit.getScheduler().runTask(plugin,
                    () -> dispatchServerSwitch(playerId, previousServer, destinationServer, true));
        } catch (RuntimeException ignored) {
        }
    }

    private void dispatchServerSwitch(UUID playerId, String previousServer, String destinationServer, boolean retry) {
        // Only the destination server acts, comparing the payload's destination with the bridge's
        // own server id without regard to case.
        if (service == null || networkBridge == null || !destinationServer.equalsIgnoreCase(networkBridge.serverId())) {
            return;
        }
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) {
            // A blank previous server is handled as a join, and only players who have played
            // before get it, since first joins are triggered by the listener.
            if (previousServer == null || previousServer.isBlank()) {
                if (player.hasPlayedBefore()) {
                    service.trigger(player, "join");
                }
            } else {
                service.handleServerSwitch(player, previousServer);
            }
            return;
        }
        // The player may not have finished joining yet; try once more on the next tick.
        if (retry) {
            service.scheduleNextTick(() -> dispatchServerSwitch(playerId, previousServer, destinationServer, false));
        }
    }

    private void reloadPresentation() {
        onReload();
    }

    private void restartTicker() {
        if (ticker != null) {
            ticker.cancel();
        }
        // Runs first after one tick and then every tickPeriodTicks, read from the service as it
        // stands after any reload.
        ticker = trackTask(Bukkit.getScheduler().runTaskTimer(plugin, service::tick, 1L, service.tickPeriodTicks()));
    }
}
