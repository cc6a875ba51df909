/*
 * Runs the analytics module. On enable it loads settings, builds the service, registers its
 * listener, starts two repeating main-thread timers (one stores counters, one refreshes the daily
 * snapshot) and requests a snapshot at once. Reload rereads settings and restarts both timers;
 * disable flushes and drops the service. The stats handler copies the service field into a local
 * once, so a disable during a request cannot null it under the asynchronous callbacks. Every reply
 * is sent through the database's onMainThread.
 */
package vrx.nexcore.module.analytics;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.AnalyticsSnapshotDto;
import vrx.nexcore.gui.GuiManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

/** Module "analytics": counts sessions, commands and teleports, stores them per day and answers /nexcore stats [player]. */
public final class AnalyticsModule extends NexCoreModule {
    private static final String VIEW_PERMISSION = "nexcore.analytics.view";

    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    private AnalyticsService service;
    private BukkitTask flushTask;
    private BukkitTask snapshotTask;

    public AnalyticsModule(JavaPlugin plugin, ConfigService configs, DatabaseManager database, MessageService messages, GuiManager guiManager) {
        super(plugin, "analytics", "Analytics");
        this.plugin = plugin;
        this.configs = Objects.requireNonNull(configs, "configs");
        this.database = Objects.requireNonNull(database, "database");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    @Override
    protected void onEnable() {
        AnalyticsSettings settings = AnalyticsSettings.load(configs);
        service = new AnalyticsService(database, settings);
        registerListener(new AnalyticsListener(service));
        schedule(settings);
        // The first snapshot is requested right away instead of after one full snapshot interval.
        logFailure(service.refreshSnapshotAsync(), "refresh the analytics snapshot");
    }

    @Override
    protected void onReload() {
        // Nothing is reloaded when the module never enabled or has already been disabled.
        if (service == null) return;
        AnalyticsSettings settings = AnalyticsSettings.load(configs);
        service.reload(settings);
        schedule(settings);
    }

    @Override
    protected void onDisable() {
        if (service != null) {
            service.shutdownFlush();
            service = null;
        }
        flushTask = null;
        snapshotTask = null;
    }

    /** /nexcore stats: today's figures (counters stored and the snapshot refreshed first), or one player's totals when a name is given. */
    public void handleCoreStats(CommandSender sender, String[] args) {
        if (!sender.hasPermission(VIEW_PERMISSION)) {
            messages.send(sender, "no-permission");
            return;
        }
        AnalyticsService current = service;
        if (current == null) {
            messages.send(sender, "analytics.disabled");
            return;
        }
        // args[1] is the player name and args[0] is not read here, so fewer than two arguments
        // means today's summary.
        if (args.length < 2) {
            current.refreshSnapshotAsync().whenComplete((snapshot, error) -> database.onMainThread(() -> {
                if (error != null) {
                    plugin.getLogger().warning("Could not refresh the analytics snapshot: " + error.getMessage());
                }
                // If the refresh fails, the last cached snapshot is shown, so the sender still
                // gets a summary.
                sendSnapshot(sender, error == null ? snapshot : current.cachedSnapshot());
            }));
            return;
        }
        String name = args[1];
        // flushAsync must finish before the name lookup and the summary read. A missing player
        // turns into an empty Optional, not an error.
        current.flushAsync().thenCompose(ignored -> database.players().findByName(name))
                .thenCompose(found -> found.map(player -> current.playerSummary(player.uuid()).thenApply(summary -> Optional.of(Map.<String, Object>of(
                                "player", player.name(), "sessions", summary.sessions(), "commands", summary.commands(),
                                "teleports", summary.teleports(), "moderation", summary.moderationActions(), "staff", summary.staffActivity()))))
                        .orElseGet(() -> CompletableFuture.completedFuture(Optional.empty())))
                .whenComplete((values, error) -> database.onMainThread(() -> {
                    // A failure in the flush, the lookup or the summary all arrives here as the
                    // one error.
                    if (error != null) {
                        plugin.getLogger().warning("Could not load analytics for " + name + ": " + error.getMessage());
                        messages.send(sender, "analytics.error");
                    } else if (values.isEmpty()) {
                        messages.send(sender, "analytics.player-not-found", Map.of("player", name));
                    } else {
                        messages.send(sender, "analytics.player", values.get());
                    }
                }));
    }

    public List<String> coreTabComplete(CommandSender sender, String prefix) {
        return sender.hasPermission(VIEW_PERMISSION) ? SuggestionService.onlinePlayers(prefix) : List.of();
    }

    private void sendSnapshot(CommandSender sender, AnalyticsSnapshotDto s) {
        // Map.of rejects null values, so every snapshot field used here must be non-null or the
        // send throws.
        messages.send(sender, "analytics.summary", Map.of("sessions", s.sessionsToday(), "unique", s.uniquePlayersToday(),
                "new", s.newPlayersToday(), "total", s.totalUniquePlayers(), "commands", s.commandsToday(), "teleports", s.teleportsToday()));
        messages.send(sender, "analytics.summary-staff", Map.of("moderation", s.moderationActionsToday(), "staff", s.staffActivityToday(),
                "reports", s.reportsToday(), "tickets", s.ticketsToday()));
        messages.send(sender, "analytics.summary-economy", Map.of("transactions", s.economyTransactionsToday(),
                "flow", s.economyFlowToday().toPlainString()));
        if (!s.topCommands().isEmpty()) {
            // Commands are sorted by count, highest first. {spawn=3, home=7} becomes "/home (7),
            // /spawn (3)", and ties keep the map's iteration order.
            String top = s.topCommands().entrySet().stream()
                    .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                    .map(entry -> "/" + entry.getKey() + " (" + entry.getValue() + ")")
                    .collect(Collectors.joining(", "));
            messages.send(sender, "analytics.top-commands", Map.of("commands", top));
        }
    }

    private void schedule(AnalyticsSettings settings) {
        // The old timers are cancelled first so a reload does not leave two sets running.
        if (flushTask != null) flushTask.cancel();
        if (snapshotTask != null) snapshotTask.cancel();
        // Converts milliseconds to ticks at 50 ms per tick, with a floor of 20 ticks: 30 s gives
        // 600, and 200 ms gives 4, raised to 20.
        long flush = Math.max(20L, settings.flushInterval().toMillis() / 50L);
        long snapshot = Math.max(20L, settings.snapshotInterval().toMillis() / 50L);
        // Each timer first fires after one full interval, and it reads the service field each time
        // it runs.
        flushTask = trackTask(plugin.getServer().getScheduler().runTaskTimer(plugin,
                () -> logFailure(service.flushAsync(), "store analytics counters"), flush, flush));
        snapshotTask = trackTask(plugin.getServer().getScheduler().runTaskTimer(plugin,
                () -> logFailure(service.refreshSnapshotAsync(), "refresh the analytics snapshot"), snapshot, snapshot));
    }

    private void logFailure(CompletableFuture<?> future, String action) {
        // Failures are only logged; the returned future is not replaced or changed.
        future.whenComplete((ignored, error) -> {
            if (error != null) plugin.getLogger().warning("Could not " + action + ": " + error.getMessage());
        });
    }
}
