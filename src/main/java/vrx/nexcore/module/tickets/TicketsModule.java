/*
 * Wires the support-ticket feature into the plugin's module lifecycle. onEnable loads the
 * settings, builds the command service and the panel service, and registers the GUI listener, both
 * commands and a repeating auto-close task. onReload pushes freshly loaded settings into the
 * existing services instead of rebuilding them. onDisable unregisters the commands and the panel
 * service. onReload relies on onEnable having run first, because it calls service.reload without a
 * null check.
 */
package vrx.nexcore.module.tickets;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

public final class TicketsModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final DatabaseManager db;
    private final MessageService messages;
    /**
     * Keeps the handles returned by the registry so that onDisable can unregister exactly what was
     * registered.
     */
    private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>();
    private TicketsSettings settings;
    private TicketsService service;
    private TicketsPanelService panelService;
    private BukkitTask autoCloseTask;

    public TicketsModule(JavaPlugin plugin, ConfigService configs, DatabaseManager db, MessageService messages) {
        super(plugin, "tickets", "Support Tickets");
        this.plugin = plugin;
        this.configs = configs;
        this.db = db;
        this.messages = messages;
    }

    @Override
    protected void onEnable() {
        settings = TicketsSettings.load(configs);
        service = new TicketsService(db, messages, settings);
        panelService = new TicketsPanelService(db, settings);
        // Publishing the panel service through the server's services manager lets other code look
        // it up by class; onDisable unregisters this same instance.
        Bukkit.getServicesManager().register(TicketsPanelService.class, panelService, plugin, ServicePriority.Normal);
        TicketsCommand exec = new TicketsCommand(service, messages);
        registerListener(new TicketsGuiListener(service));
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        commands.add(registry.register("ticket", List.of(), "Create or manage support tickets.", "/ticket <create|claim|reply|close>", exec));
        commands.add(registry.register("tickets", List.of(), "Open your support tickets or staff queue.", "/tickets [staff]", exec));
        scheduleAutoClose();
    }

    @Override
    protected void onReload() {
        settings = TicketsSettings.load(configs);
        service.reload(settings);
        if (panelService != null) panelService.reload(settings);
        // Cancelling the old timer before scheduling a new one keeps a single auto-close task,
        // which then runs at the reloaded interval.
        if (autoCloseTask != null && !autoCloseTask.isCancelled()) autoCloseTask.cancel();
        scheduleAutoClose();
    }

    @Override
    protected void onDisable() {
        // Unregisters while iterating over a copy, then clears the list, so a later enable starts
        // with no handles.
        for (DynamicCommandRegistry.RegisteredCommand command : List.copyOf(commands)) command.unregister();
        commands.clear();
        if (panelService != null) {
            Bukkit.getServicesManager().unregister(TicketsPanelService.class, panelService);
            panelService = null;
        }
        autoCloseTask = null;
    }

    private void scheduleAutoClose() {
        // Converts the check interval to server ticks at 50 ms each, with a floor of 20 ticks. For
        // example, 5 minutes is 300000 / 50 = 6000 ticks, while 500 ms gives 10, which is raised
        // to 20. The same value is used as both the initial delay and the period, so the first
        // check runs one interval after scheduling.
        long ticks = Math.max(20L, settings.autoCloseCheckInterval().toMillis() / 50L);
        autoCloseTask = trackTask(plugin.getServer().getScheduler().runTaskTimer(plugin, service::autoClose, ticks, ticks));
    }
}
