/*
 * Wires the maintenance feature into the module lifecycle. onEnable loads the settings and builds
 * one MaintenanceService, which it shares with the login and ping listener and with the
 * /maintenance command (alias maint). It then polls once and schedules repeating poll and tick
 * tasks. onReload pushes fresh settings into the existing service. onDisable unregisters the
 * command and drops the service, so service() throws until the next enable.
 */
package vrx.nexcore.module.maintenance;

import java.util.List;

import org.bukkit.plugin.Plugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.network.NetworkBridgeService;
import vrx.nexcore.service.MessageService;

public final class MaintenanceModule extends NexCoreModule {

    private final Plugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    private final NetworkBridgeService bridge;
    private DynamicCommandRegistry.RegisteredCommand command;
    private MaintenanceService service;

    public MaintenanceModule(
            Plugin plugin,
            ConfigService configs,
            DatabaseManager database,
            MessageService messages,
            NetworkBridgeService bridge
    ) {
        super(plugin, "maintenance", "Maintenance");
        this.plugin = plugin;
        this.configs = configs;
        this.database = database;
        this.messages = messages;
        this.bridge = bridge;
    }

    @Override
    protected void onEnable() {
        MaintenanceSettings settings = MaintenanceSettings.load(configs);
        service = new MaintenanceService(plugin, database, messages, settings, bridge);
        registerListener(new MaintenanceListener(service));
        command = new DynamicCommandRegistry(plugin).register(
                "maintenance",
                List.of("maint"),
                "Manage NexCore maintenance mode.",
                "/maintenance <on|off|status|start|motd>",
                new MaintenanceCommand(messages, service));

        // The immediate poll fills the state at once, since the first scheduled run waits a full
        // interval.
        service.poll();
        // Converts the poll interval to 50 ms ticks, rounding up, with a floor of 20 ticks. For
        // example, 2500 ms gives (2500+49)/50 = 50 ticks, while 200 ms gives 4 and is raised to
        // 20.
        long pollTicks = Math.max(20L, (settings.pollInterval().toMillis() + 49L) / 50L);
        trackTask(plugin.getServer().getScheduler().runTaskTimer(plugin, service::poll, pollTicks, pollTicks));
        // tick runs every 20 ticks regardless of the poll interval. Both timers go to trackTask.
        trackTask(plugin.getServer().getScheduler().runTaskTimer(plugin, service::tick, 20L, 20L));
    }

    @Override
    protected void onReload() {
        // A reload before enable or after disable finds no service and does nothing.
        if (service != null) {
            service.reload(MaintenanceSettings.load(configs));
        }
    }

    public MaintenanceService service() {
        if (service == null) {
            throw new IllegalStateException("Maintenance module is not enabled.");
        }
        return service;
    }

    @Override
    protected void onDisable() {
        if (command != null) {
            command.unregister();
            command = null;
        }
        service = null;
    }
}
