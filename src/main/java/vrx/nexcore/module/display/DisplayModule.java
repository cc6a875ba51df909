/*
 * Builds and runs the scoreboard, tab list and nametag services and their commands. onEnable wires
 * one shared PlayerPresentationService into all three services, registers the listener and the two
 * commands, loads players already online and starts a repeating tick. onReload passes freshly
 * loaded settings to each service. onDisable closes the network subscription, unregisters the
 * commands, shuts the services down and sets them to null. Scheduled callbacks and onReload check
 * for null, so they do nothing while the module is off.
 */
package vrx.nexcore.module.display;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.module.display.nametag.NametagService;
import vrx.nexcore.module.display.nametag.NametagSettings;
import vrx.nexcore.module.display.tablist.LuckPermsTabResolver;
import vrx.nexcore.module.display.tablist.TablistCommand;
import vrx.nexcore.module.display.tablist.TablistService;
import vrx.nexcore.module.display.tablist.TablistSettings;
import vrx.nexcore.network.NetworkPersistentSyncService;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.MessageService;

/** Module "display": the sidebar scoreboard, the tab list and nametags, with /scoreboard and /tablist. */
public final class DisplayModule extends NexCoreModule {
    /**
     * The tick period in server ticks: 5, a quarter second at the normal 20 ticks per second.
     */
    private static final long TICK_PERIOD = 5L;

    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final PlaceholderManager placeholders;
    private final MessageService messages;
    private final Predicate<Player> staffMode;
    /**
     * May be null, in which case no cross-server settings updates are received.
     */
    private final NetworkPersistentSyncService networkSync;
    private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>();
    private ScoreboardService scoreboards;
    private TablistService tablist;
    private NametagService nametags;
    /**
     * Handle from the network registration, closed in onDisable.
     */
    private AutoCloseable settingsSync;

    public DisplayModule(JavaPlugin plugin, ConfigService configs, DatabaseManager database, PlaceholderManager placeholders,
                         MessageService messages, Predicate<Player> staffMode, NetworkPersistentSyncService networkSync) {
        super(plugin, "display", "Scoreboard & Tablist");
        this.plugin = plugin;
        this.configs = Objects.requireNonNull(configs, "configs");
        this.database = Objects.requireNonNull(database, "database");
        this.placeholders = Objects.requireNonNull(placeholders, "placeholders");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.staffMode = Objects.requireNonNull(staffMode, "staffMode");
        this.networkSync = networkSync;
    }

    @Override
    protected void onEnable() {
        // One presentation instance is shared, so clearing it from the listener affects all three
        // services.
        PlayerPresentationService presentation = new PlayerPresentationService(placeholders, staffMode, new LuckPermsTabResolver(plugin));
        scoreboards = new ScoreboardService(plugin, database, placeholders, messages, ScoreboardSettings.load(configs), presentation);
        tablist = new TablistService(plugin, database, placeholders, messages, TablistSettings.load(configs), presentation);
        nametags = new NametagService(plugin, placeholders, NametagSettings.load(configs), presentation);
        registerListener(new DisplayListener(plugin, scoreboards, tablist, nametags, presentation));
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        commands.add(registry.register("scoreboard", List.of("sb"), "Toggle or preview the scoreboard.",
                "/scoreboard [toggle|layout <layout|auto>|preview <layout>|reload]", new ScoreboardCommand(scoreboards, messages, this::reloadFromDisk)));
        commands.add(registry.register("tablist", List.of(), "Toggle or preview the tab list.",
                "/tablist [toggle|preview <layout>|reload]", new TablistCommand(tablist, messages, this::reloadFromDisk)));
        if (networkSync != null) settingsSync = networkSync.register(NetworkPersistentSyncService.DataType.SETTINGS, this::rereadToggles);
        // Players already online when the module is enabled get no join event, so they are loaded
        // here.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            scoreboards.load(player);
            tablist.load(player);
        }
        // The tick first runs 5 ticks after enabling, then every 5 ticks.
        trackTask(plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, TICK_PERIOD, TICK_PERIOD));
    }

    @Override
    protected void onReload() {
        // Null until onEnable has run and again after onDisable, so a reload while the module is
        // off does nothing.
        if (scoreboards == null) return;
        scoreboards.reload(ScoreboardSettings.load(configs));
        tablist.reload(TablistSettings.load(configs));
        nametags.reload(NametagSettings.load(configs));
    }

    @Override
    protected void onDisable() throws Exception {
        if (settingsSync != null) {
            // Closed first, so no further settings updates are subscribed while the services shut
            // down.
            settingsSync.close();
            settingsSync = null;
        }
        commands.forEach(DynamicCommandRegistry.RegisteredCommand::unregister);
        commands.clear();
        // Each service may be null if onEnable never reached it.
        if (nametags != null) nametags.shutdown();
        if (tablist != null) tablist.shutdown();
        if (scoreboards != null) scoreboards.shutdown();
        nametags = null;
        tablist = null;
        scoreboards = null;
    }

    /** The scoreboard service, or null while the module is off. */
    public ScoreboardService scoreboardService() {
        return scoreboards;
    }

    /** The tab list service, or null while the module is off. */
    public TablistService tablistService() {
        return tablist;
    }

    private void tick() {
        // The three services are ticked in a fixed order: scoreboard, tab list, then nametags.
        scoreboards.tick();
        tablist.tick();
        nametags.tick();
    }

    private void reloadFromDisk() {
        // Settings are only passed on when every configuration file reloads successfully;
        // otherwise the old settings remain.
        if (configs.reloadAll()) onReload();
        else plugin.getLogger().warning("Display reload failed; the previous configuration stays active.");
    }

    // Another server changed a player's settings ("*": everyone's): load that player's toggles again.
    private void rereadToggles(String key) {
        // The work is moved onto the main thread, and the null check covers a module disabled
        // before the task runs.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (scoreboards == null) return;
            Collection<? extends Player> targets = plugin.getServer().getOnlinePlayers();
            if (!"*".equals(key)) {
                Player player;
                try {
                    // A key that is not a UUID is ignored, and a player who is not online leaves
                    // the target list empty.
                    player = Bukkit.getPlayer(UUID.fromString(key));
                } catch (IllegalArgumentException ignored) {
                    return;
                }
                targets = player == null ? List.of() : List.of(player);
            }
            for (Player player : targets) {
                // Unloading and then loading each target makes both services build that player's
                // state again.
                scoreboards.unload(player);
                tablist.unload(player);
                scoreboards.load(player);
                tablist.load(player);
            }
        });
    }
}
