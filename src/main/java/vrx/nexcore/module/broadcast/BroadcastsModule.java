/*
 * Builds a BroadcastService from freshly loaded settings when the module is enabled. It registers
 * a listener and six dynamic commands, all sharing one BroadcastsCommand executor, and schedules
 * two repeating main-thread tasks on that service: the automatic-broadcast tick and the network
 * poll. Reload hands newly loaded settings to the existing service. Disable unregisters the
 * commands, clears the service and drops the reference.
 */
package vrx.nexcore.module.broadcast;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

public final class BroadcastsModule extends NexCoreModule {
    private final Plugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    /**
     * Registration handles kept so onDisable can unregister exactly the commands this module
     * added.
     */
    private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>();
    private BroadcastService service;
    public BroadcastsModule(Plugin plugin, ConfigService configs, DatabaseManager database, MessageService messages) {
        super(plugin, "broadcasts", "Broadcasts"); this.plugin = plugin; this.configs = configs; this.database = database; this.messages = messages;
    }
    @Override protected void onEnable() {
        BroadcastsSettings settings = BroadcastsSettings.load(configs);
        service = new BroadcastService(plugin, database, messages, settings);
        BroadcastsCommand executor = new BroadcastsCommand(configs, messages, service);
        registerListener(new BroadcastsListener(service));
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        commands.add(registry.register("broadcast", java.util.List.of("bc"), "Broadcast a chat announcement.", "/broadcast [--world <world>] [--network] <message>", executor));
        commands.add(registry.register("announce", java.util.List.of(), "Broadcast an announcement.", "/announce [--world <world>] [--network] <message>", executor));
        commands.add(registry.register("title", java.util.List.of(), "Send a title to players.", "/title <player|all> <title> [| subtitle]", executor));
        commands.add(registry.register("actionbar", java.util.List.of(), "Send an actionbar message.", "/actionbar <player|all> <message>", executor));
        commands.add(registry.register("bossbarmsg", java.util.List.of(), "Send a temporary bossbar message.", "/bossbarmsg <player|all> <duration> <message>", executor));
        commands.add(registry.register("autobroadcast", java.util.List.of(), "Manage automatic broadcasts.", "/autobroadcast <on|off|status|next>", executor));
        // Runs the auto-broadcast tick every 20 ticks, which is one second at the standard tick
        // rate, starting after one second.
        trackTask(plugin.getServer().getScheduler().runTaskTimer(plugin, service::tickAuto, 20L, 20L));
        // Converts the poll interval from milliseconds to ticks (50 ms each), rounding up, with a
        // floor of 20 ticks: 1030 ms gives (1030 + 49) / 50 = 21 ticks, while 200 ms gives 4 and
        // is raised to 20.
        long pollTicks = Math.max(20L, (settings.networkPollInterval().toMillis() + 49L) / 50L);
        trackTask(plugin.getServer().getScheduler().runTaskTimer(plugin, service::pollNetwork, pollTicks, pollTicks));
    }
    /**
     * The null check makes a reload before enable, or after disable, do nothing.
     */
    @Override protected void onReload() { if (service != null) service.reload(BroadcastsSettings.load(configs)); }
    /**
     * Loops over a snapshot and then clears the list, so a later enable starts empty; nulling the
     * service turns onReload into a no-op until the next enable.
     */
    @Override protected void onDisable() { for (DynamicCommandRegistry.RegisteredCommand command : java.util.List.copyOf(commands)) command.unregister(); commands.clear(); if (service != null) { service.clear(); service = null; } }
}
