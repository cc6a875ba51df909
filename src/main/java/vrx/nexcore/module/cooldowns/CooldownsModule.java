/*
 * Ties a CooldownService to the module lifecycle. Enable loads settings, creates the service and
 * registers it with Bukkit's services manager, then exposes "cooldown_" placeholders, registers
 * the listener, preloads online players and starts a repeating cleanup task plus an optional
 * network-refresh task. Reload re-reads settings, changes only the server id on the existing
 * service and reschedules both tasks; disable cancels the tasks, unregisters and drops the
 * service. Admin commands resolve a player, then reset, query or set persistent cooldowns,
 * reporting results back on the main thread.
 */
package vrx.nexcore.module.cooldowns;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.MessageService;
import vrx.nexcore.service.cooldown.CooldownService;

public final class CooldownsModule extends NexCoreModule {

    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final PlaceholderManager placeholders;
    private final MessageService messages;
    /**
     * The mutable fields below are null before onEnable; service returns to null after onDisable.
     */
    private CooldownsSettings settings;
    private CooldownService service;
    private PlaceholderManager.DynamicRegistration placeholderRegistration;
    private BukkitTask cleanupTask;
    private BukkitTask networkSyncTask;

    public CooldownsModule(
        JavaPlugin plugin,
        ConfigService configs,
        DatabaseManager database,
        PlaceholderManager placeholders,
        MessageService messages) {
        super(plugin, "cooldowns", "Cooldowns");
        this.plugin = plugin;
        this.configs = configs;
        this.database = database;
        this.placeholders = placeholders;
        this.messages = messages;
    }

    @Override
    protected void onEnable() {
        settings = CooldownsSettings.load(configs);
        warnIfNetworkUnavailable();
        service = new CooldownService(database, settings.serverId());
        Bukkit.getServicesManager().register(CooldownService.class, service, plugin, ServicePriority.Normal);
        placeholderRegistration = placeholders.registerDynamic(
            "cooldown_",
            (player, id) -> service.formattedRemainingAny(player.getUniqueId(), id));
        registerListener(new CooldownsListener(service));
        for (Player player : Bukkit.getOnlinePlayers()) {
            service.loadPlayer(player.getUniqueId());
        }
        scheduleCleanup();
        scheduleNetworkSync();
    }

    @Override
    protected void onReload() {
        settings = CooldownsSettings.load(configs);
        warnIfNetworkUnavailable();
        // Keeps the existing service and its loaded data. This relies on onEnable having created
        // the service, since it is used here without a null check.
        service.setServerId(settings.serverId());
        // Cancelling before rescheduling stops repeated reloads from stacking timers.
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }
        if (networkSyncTask != null) {
            networkSyncTask.cancel();
        }
        scheduleCleanup();
        scheduleNetworkSync();
    }

    @Override
    protected void onDisable() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        if (networkSyncTask != null) {
            networkSyncTask.cancel();
            networkSyncTask = null;
        }
        if (placeholderRegistration != null) {
            placeholderRegistration.unregister();
            placeholderRegistration = null;
        }
        Bukkit.getServicesManager().unregister(CooldownService.class, service);
        service = null;
    }

    public CooldownService service() {
        return service;
    }

    /**
     * Argument layout: args[2] action, args[3] player, args[4] cooldown id; for "set", args[5] is
     * the duration and args[6] the optional scope, otherwise args[5] is the scope. Example: "x y
     * set Alex daily 2h network" has 7 args, so network is true.
     */
    public void handleAdmin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nexcore.cooldowns.admin")) {
            messages.send(sender, "no-permission");
            return;
        }
        // A null service means the module is disabled; that case is answered with the usage
        // message.
        if (service == null || args.length < 5) {
            messages.send(sender, "cooldowns.admin-usage");
            return;
        }
        String action = args[2].toLowerCase(Locale.ROOT);
        String target = args[3];
        String id = args[4];
        // The scope argument follows the duration for "set" and the id otherwise.
        boolean network = args.length >= (action.equals("set") ? 7 : 6)
            && args[action.equals("set") ? 6 : 5].equalsIgnoreCase("network");
        // The callback runs immediately for online names and UUID strings, or later on the main
        // thread after a database lookup.
        resolvePlayer(target, uuid -> {
            switch (action) {
                case "reset" -> service.resetPersistent(uuid, id, network).whenComplete((unused, error) ->
                    database.onMainThread(() -> {
                        if (error != null) {
                            messages.send(sender, "cooldowns.admin-error");
                            return;
                        }
                        messages.send(sender, "cooldowns.admin-reset", Map.of(
                            "player", target,
                            "id", id,
                            "scope", network ? "network" : "server"));
                    }));
                case "query" -> service.queryPersistent(uuid, id, network).whenComplete((remaining, error) ->
                    database.onMainThread(() -> {
                        if (error != null) {
                            messages.send(sender, "cooldowns.admin-error");
                            return;
                        }
                        messages.send(sender, "cooldowns.admin-query", Map.of(
                            "player", target,
                            "id", id,
                            "scope", network ? "network" : "server",
                            "remaining", CooldownService.formatDuration(remaining)));
                    }));
                case "set" -> {
                    // With only five args, "set" lacks its duration.
                    if (args.length < 6) {
                        messages.send(sender, "cooldowns.admin-usage");
                        return;
                    }
                    try {
                        // The catch below covers only a parse failure thrown here; storage errors
                        // arrive through whenComplete instead.
                        Duration duration = CooldownService.parseDuration(args[5]);
                        service.setPersistent(uuid, id, duration, network).whenComplete((unused, error) ->
                            database.onMainThread(() -> {
                                if (error != null) {
                                    messages.send(sender, "cooldowns.admin-error");
                                    return;
                                }
                                messages.send(sender, "cooldowns.admin-set", Map.of(
                                    "player", target,
                                    "id", id,
                                    "scope", network ? "network" : "server",
                                    "duration", CooldownService.formatDuration(duration.toMillis())));
                            }));
                    } catch (IllegalArgumentException exception) {
                        messages.send(sender, "cooldowns.invalid-duration");
                    }
                }
                default -> messages.send(sender, "cooldowns.admin-usage");
            }
        }, sender);
    }

    /**
     * Argument positions match handleAdmin. The "network" scope is offered only when storage is
     * shared.
     */
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nexcore.cooldowns.admin")) {
            return List.of();
        }
        if (args.length == 3) {
            return prefix(List.of("reset", "set", "query"), args[2]);
        }
        if (args.length == 4) {
            return prefix(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[3]);
        }
        if (args.length == 6 && args[2].equalsIgnoreCase("set")) {
            return prefix(List.of("5s", "10m", "2h", "1d"), args[5]);
        }
        // Position 6 is the scope for reset and query; position 7 is the scope for set.
        if ((args.length == 6 && !args[2].equalsIgnoreCase("set")) || args.length == 7) {
            return prefix(database.supportsSharedStorage() ? List.of("server", "network") : List.of("server"), args[args.length - 1]);
        }
        return List.of();
    }

    /**
     * Tries an exact online name, then a UUID string, then a database lookup by name. Each path
     * ends in either one callback or a not-found message.
     */
    private void resolvePlayer(String input, Consumer<UUID> callback, CommandSender sender) {
        Player online = Bukkit.getPlayerExact(input);
        if (online != null) {
            callback.accept(online.getUniqueId());
            return;
        }
        try {
            // A UUID-shaped input is accepted without checking that such a player exists.
            callback.accept(UUID.fromString(input));
            return;
        } catch (IllegalArgumentException ignored) {
        }
        database.players().findByName(input).whenComplete((found, error) -> database.onMainThread(() -> {
            if (error != null || found.isEmpty()) {
                messages.send(sender, "cooldowns.player-not-found", Map.of("player", input));
                return;
            }
            callback.accept(found.get().uuid());
        }));
    }

    private void warnIfNetworkUnavailable() {
        if (settings.networkSyncEnabled() && !database.supportsSharedStorage()) {
            plugin.getLogger().warning("Network cooldown sync is configured but unavailable: SQLite is local-only. Use MySQL or MariaDB for shared cooldown state.");
        }
    }

    private void scheduleCleanup() {
        // Converts milliseconds to ticks at 50 ms each, with a floor of 20 ticks. Example: 5
        // minutes is 300000 / 50 = 6000 ticks, while 500 ms gives 10, which is raised to 20.
        long ticks = Math.max(20L, settings.cleanupInterval().toMillis() / 50L);
        cleanupTask = trackTask(Bukkit.getScheduler().runTaskTimer(plugin, service::cleanupExpired, ticks, ticks));
    }

    private void scheduleNetworkSync() {
        // Sync runs only when it is enabled and storage is shared; otherwise
        // warnIfNetworkUnavailable has already logged the mismatch.
        if (!settings.networkSyncEnabled() || !database.supportsSharedStorage()) {
            return;
        }
        long ticks = Math.max(20L, settings.networkSyncInterval().toMillis() / 50L);
        networkSyncTask = trackTask(Bukkit.getScheduler().runTaskTimer(plugin, () ->
            service.refreshNetwork(Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getUniqueId).toList()), ticks, ticks));
    }

    /**
     * Matches prefixes case-insensitively and sorts the result; an empty input matches every
     * value.
     */
    private List<String> prefix(List<String> values, String input) {
        String prefix = input.toLowerCase(Locale.ROOT);
        return values.stream()
            .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
            .sorted()
            .toList();
    }
}
