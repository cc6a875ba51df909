/*
 * Connects the reports feature to the module lifecycle. onEnable loads settings, builds the
 * notification, core and panel services, and publishes the panel service through Bukkit's services
 * manager. It also registers the GUI listener and adds /report and /reports at runtime, both
 * sharing one executor. onReload re-reads the config and passes the new settings to the live
 * services. onDisable unregisters the commands and the published service.
 */
package vrx.nexcore.module.reports;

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

public final class ReportsModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    /**
     * The handles are kept so onDisable can remove the commands it added at runtime.
     */
    private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>();
    private ReportsSettings settings;
    private ReportsService service;
    private ReportsPanelService panelService;

    public ReportsModule(JavaPlugin plugin, ConfigService configs, DatabaseManager database,
                         MessageService messages) {
        super(plugin, "reports", "Reports");
        this.plugin = plugin;
        this.configs = configs;
        this.database = database;
        this.messages = messages;
    }

    @Override
    protected void onEnable() {
        settings = ReportsSettings.load(configs);
        ReportNotificationService notifications =
                new ReportNotificationService(plugin, messages, settings);
        service = new ReportsService(plugin, database, messages, notifications, settings);
        panelService = new ReportsPanelService(database, settings);
        // Publishing the service lets other plugins look up ReportsPanelService through the
        // ServicesManager.
        Bukkit.getServicesManager().register(ReportsPanelService.class, panelService, plugin,
                ServicePriority.Normal);
        ReportsCommand exec = new ReportsCommand(database, service, messages);
        registerListener(new ReportsGuiListener(service));

        DynamicCommandRegistry r = new DynamicCommandRegistry(plugin);
        commands.add(r.register("report", List.of(), "Report a player or manage reports.",
                "/report <player> <reason>", exec));
        commands.add(r.register("reports", List.of(), "Open the staff reports GUI.",
                "/reports", exec));
    }

    @Override
    protected void onReload() {
        settings = ReportsSettings.load(configs);
        // The null checks let a reload that runs before onEnable just store the settings.
        if (service != null) service.reload(settings);
        if (panelService != null) panelService.reload(settings);
    }

    @Override
    protected void onDisable() {
        // The loop runs over a copy, and the list is cleared afterwards, so a later onEnable
        // starts with no stale handles.
        for (DynamicCommandRegistry.RegisteredCommand c : List.copyOf(commands)) c.unregister();
        commands.clear();
        if (panelService != null) {
            Bukkit.getServicesManager().unregister(ReportsPanelService.class, panelService);
            // Setting the field to null keeps a second onDisable from unregistering the service
            // again.
            panelService = null;
        }
    }
}
