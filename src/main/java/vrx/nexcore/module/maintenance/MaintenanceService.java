/*
 * Tracks maintenance mode for this server and for a shared network scope by caching one state
 * record per scope. poll refreshes both records from the database, and the command methods upsert
 * a new record and then update the cache on the main thread. Each call to tick broadcasts
 * countdown thresholds as a scheduled start nears and kicks players without bypass when
 * maintenance turns on. Maintenance is effective when either scope is active, and network state
 * wins for the MOTD. The countdown maps and the activation flags are shared by tick, persist,
 * schedule and reload.
 */
package vrx.nexcore.module.maintenance;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.MaintenanceStateDto;
import vrx.nexcore.network.NetworkBridgeService;
import vrx.nexcore.service.MessageService;

public final class MaintenanceService {

    /**
     * Storage key of the network row; the server row's key is "server:" plus the lowercased server
     * id.
     */
    private static final String NETWORK_SCOPE = "network";

    private final Plugin plugin;
    private final DatabaseManager database;
    private final MessageService messages;
    private final NetworkBridgeService bridge;
    /**
     * Keeps at most one findScopes query in flight; a poll made while one is pending returns at
     * once.
     */
    private final AtomicBoolean polling = new AtomicBoolean();
    /**
     * Keyed "SCOPE:startsAt" and holding the last whole-second remaining time seen, so a new start
     * time begins with no history.
     */
    private final Map<String, Long> previousRemaining = new HashMap<>();
    /**
     * Holds "SCOPE:startsAt:threshold" markers so each threshold is broadcast once per schedule.
     */
    private final Set<String> announced = new HashSet<>();

    private volatile MaintenanceSettings settings;
    private volatile MaintenanceStateDto localState;
    private volatile MaintenanceStateDto networkState;
    /**
     * While false, the next tick only records the current activity as a baseline and does not
     * kick; resetCountdown clears it after a command change, which persist has already handled.
     */
    private boolean activationKnown;
    private boolean lastEffectiveActive;

    public MaintenanceService(
            Plugin plugin,
            DatabaseManager database,
            MessageService messages,
            MaintenanceSettings settings,
            NetworkBridgeService bridge
    ) {
        this.plugin = Objects.requireNonNull(plugin);
        this.database = Objects.requireNonNull(database);
        this.messages = Objects.requireNonNull(messages);
        this.settings = Objects.requireNonNull(settings);
        // May be null; effectiveServerId checks for that before using it.
        this.bridge = bridge;
        warnIfNetworkUnavailable();
    }

    /**
     * Clears countdown memory, so thresholds can be announced again for the same schedule, then
     * refreshes from storage.
     */
    public void reload(MaintenanceSettings settings) {
        this.settings = Objects.requireNonNull(settings);
        warnIfNetworkUnavailable();
        previousRemaining.clear();
        announced.clear();
        poll();
    }

    public MaintenanceSettings settings() {
        return settings;
    }

    public void poll() {
        if (!polling.compareAndSet(false, true)) {
            return;
        }
        MaintenanceSettings current = settings;
        String localKey = localScopeKey(current);
        database.maintenance().findScopes(localKey, NETWORK_SCOPE).whenComplete((states, error) -> {
            // Cleared before the error check, so a failed query does not block later polls.
            polling.set(false);
            if (error != null) {
                plugin.getLogger().warning("Could not refresh maintenance state: " + error.getMessage());
                return;
            }
            // A scope with no row comes back as null and clears that cached state; it is applied
            // on the main thread because it may kick players.
            database.onMainThread(() -> applyPolled(states.get(localKey), states.get(NETWORK_SCOPE)));
        });
    }

    public void tick() {
        long now = System.currentTimeMillis();
        checkCountdown(localState, MaintenanceScope.SERVER, now);
        // Network countdowns run only when network state can exist at all.
        if (networkAvailable()) {
            checkCountdown(networkState, MaintenanceScope.NETWORK, now);
        }
        maybeKickOnActivation(now);
    }

    public boolean isMaintenanceActive() {
        return isMaintenanceActive(System.currentTimeMillis());
    }

    public boolean isMaintenanceActive(long now) {
        return active(networkState, now) || active(localState, now);
    }

    public boolean isBypass(Player player) {
        return player != null && player.hasPermission("nexcore.maintenance.bypass");
    }

    public String joinDenyMessage() {
        return messages.formatInline(settings.joinDenyMessage());
    }

    /**
     * Returns null when there is no override; an active state takes precedence over a scheduled
     * one, and a blank custom MOTD falls back to the configured text.
     */
    public String motd(long now) {
        if (!settings.motdEnabled()) {
            return null;
        }
        MaintenanceStateDto active = preferredActiveState(now);
        if (active != null) {
            String custom = active.motd();
            String raw = custom == null || custom.isBlank() ? settings.activeMotd() : custom;
            // Turns the two-character sequence backslash-n from config or storage into a real line
            // break.
            return messages.formatInline(raw.replace("\\n", "\n"), Map.of("server", effectiveServerId()));
        }
        MaintenanceStateDto scheduled = preferredScheduledState(now);
        if (scheduled != null) {
            // Clamped so a start that passes between the check and this line shows "0s".
            long remaining = Math.max(0L, scheduled.startsAt() - now);
            String custom = scheduled.motd();
            String raw = custom == null || custom.isBlank() ? settings.scheduledMotd() : custom;
            return messages.formatInline(raw.replace("\\n", "\n"),
                    Map.of("time", formatDuration(remaining), "server", effectiveServerId()));
        }
        return null;
    }

    /**
     * Clears any scheduled start (startsAt null) and keeps the previous custom MOTD; persist does
     * the kick if this turns maintenance on.
     */
    public void setEnabled(MaintenanceScope scope, boolean enabled, CommandSender actor) {
        requireNetwork(scope);
        MaintenanceStateDto old = state(scope);
        long now = System.currentTimeMillis();
        MaintenanceStateDto next = new MaintenanceStateDto(
                scopeKey(scope), enabled, null, old == null ? "" : old.motd(), now, effectiveServerId());
        persist(scope, next, actor, enabled ? "maintenance.enabled" : "maintenance.disabled");
    }

    public void schedule(MaintenanceScope scope, Duration delay, CommandSender actor) {
        requireNetwork(scope);
        if (delay == null || delay.isZero() || delay.isNegative()) {
            throw new IllegalArgumentException("Maintenance delay must be greater than zero.");
        }
        MaintenanceStateDto old = state(scope);
        long now = System.currentTimeMillis();
        // Throws ArithmeticException on overflow instead of wrapping to a past time.
        long startsAt = Math.addExact(now, delay.toMillis());
        MaintenanceStateDto next = new MaintenanceStateDto(
                scopeKey(scope), false, startsAt, old == null ? "" : old.motd(), now, effectiveServerId());
        // No kick check here, since the stored state has enabled false and only becomes active
        // when its start time arrives.
        database.maintenance().upsert(next).whenComplete((ignored, error) -> database.onMainThread(() -> {
            if (error != null) {
                messages.send(actor, "maintenance.error");
                plugin.getLogger().warning("Could not schedule maintenance: " + error.getMessage());
                return;
            }
            setState(scope, next);
            resetCountdown(scope);
            messages.send(actor, "maintenance.scheduled", Map.of(
                    "time", formatDuration(delay.toMillis()), "scope", scopeLabel(scope)));
        }));
    }

    public void setMotd(MaintenanceScope scope, String motd, CommandSender actor) {
        requireNetwork(scope);
        MaintenanceStateDto old = state(scope);
        long now = System.currentTimeMillis();
        // Keeps the enabled flag and start time; a null MOTD is stored as "", which motd() treats
        // as blank and replaces with the default.
        MaintenanceStateDto next = new MaintenanceStateDto(
                scopeKey(scope),
                old != null && old.enabled(),
                old == null ? null : old.startsAt(),
                motd == null ? "" : motd,
                now,
                effectiveServerId());
        database.maintenance().upsert(next).whenComplete((ignored, error) -> database.onMainThread(() -> {
            if (error != null) {
                messages.send(actor, "maintenance.error");
                return;
            }
            setState(scope, next);
            messages.send(actor, "maintenance.motd-set", Map.of(
                    "scope", scopeLabel(scope),
                    "motd", motd == null || motd.isBlank() ? "<default>" : motd));
        }));
    }

    public MaintenanceStateDto state(MaintenanceScope scope) {
        return scope == MaintenanceScope.NETWORK ? networkState : localState;
    }

    public String describe(MaintenanceScope scope) {
        MaintenanceStateDto value = state(scope);
        long now = System.currentTimeMillis();
        if (value == null) {
            return "off";
        }
        if (value.isActive(now)) {
            return "on";
        }
        if (value.isScheduled(now)) {
            // A start 90 seconds away reads "scheduled in 1m 30s".
            return "scheduled in " + formatDuration(value.startsAt() - now);
        }
        return "off";
    }

    private void persist(MaintenanceScope scope, MaintenanceStateDto state, CommandSender actor, String successKey) {
        database.maintenance().upsert(state).whenComplete((ignored, error) -> database.onMainThread(() -> {
            if (error != null) {
                messages.send(actor, "maintenance.error");
                plugin.getLogger().warning("Could not update maintenance state: " + error.getMessage());
                return;
            }
            // Captured before the cache changes, so only an off-to-on transition kicks players.
            boolean wasActive = isMaintenanceActive();
            setState(scope, state);
            // Drops countdown history for this scope and makes the next tick rebaseline rather
            // than kick a second time.
            resetCountdown(scope);
            messages.send(actor, successKey, Map.of("scope", scopeLabel(scope)));
            if (!wasActive && isMaintenanceActive()) {
                kickExistingIfConfigured();
            }
        }));
    }

    private void applyPolled(MaintenanceStateDto local, MaintenanceStateDto network) {
        boolean wasActive = isMaintenanceActive();
        localState = local;
        // Network rows are ignored while shared storage or the network setting is unavailable.
        networkState = networkAvailable() ? network : null;
        boolean active = isMaintenanceActive();
        if (!wasActive && active) {
            kickExistingIfConfigured();
        }
    }

    /**
     * Catches activation that happens through time alone, such as a scheduled start passing,
     * rather than through a command or poll.
     */
    private void maybeKickOnActivation(long now) {
        boolean active = isMaintenanceActive(now);
        if (!activationKnown) {
            activationKnown = true;
            lastEffectiveActive = active;
            return;
        }
        if (!lastEffectiveActive && active) {
            kickExistingIfConfigured();
        }
        lastEffectiveActive = active;
    }

    private void kickExistingIfConfigured() {
        if (!settings.kickExisting()) {
            return;
        }
        String kick = messages.formatInline(settings.kickMessage());
        // Players with the bypass permission stay online.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!isBypass(player)) {
                player.kickPlayer(kick);
            }
        }
    }

    private void checkCountdown(MaintenanceStateDto state, MaintenanceScope scope, long now) {
        // Only pending schedules count: a missing or past start, or a state already enabled,
        // produces no countdown.
        if (state == null || state.startsAt() == null || state.startsAt() <= now || state.enabled()) {
            return;
        }
        // Ceiling division with a floor of 1: 4500 ms left gives (4500 + 999) / 1000 = 5 seconds.
        long remaining = Math.max(1L, (state.startsAt() - now + 999L) / 1000L);
        String key = scope.name() + ":" + state.startsAt();
        Long previous = previousRemaining.put(key, remaining);
        for (int threshold : settings.countdownSeconds()) {
            // Threshold 60 is crossed from 62 down to 59 even if ticks skip seconds; on a
            // schedule's first tick it fires only when remaining equals the threshold exactly, so
            // a first sight at 45 never announces 60.
            boolean crossed = previous != null && previous > threshold && remaining <= threshold;
            boolean exactOnFirstTick = previous == null && remaining == threshold;
            String marker = key + ":" + threshold;
            // add returns false for a marker already present, which suppresses repeats.
            if ((crossed || exactOnFirstTick) && announced.add(marker)) {
                messages.broadcast("maintenance.countdown", Map.of(
                        "time", formatDuration(threshold * 1_000L),
                        "scope", scopeLabel(scope)));
            }
        }
    }

    private void resetCountdown(MaintenanceScope scope) {
        String prefix = scope.name() + ":";
        // Only this scope's entries are removed; the other scope's countdown continues
        // undisturbed.
        previousRemaining.keySet().removeIf(key -> key.startsWith(prefix));
        announced.removeIf(key -> key.startsWith(prefix));
        activationKnown = false;
    }

    private MaintenanceStateDto preferredActiveState(long now) {
        if (active(networkState, now)) {
            return networkState;
        }
        if (active(localState, now)) {
            return localState;
        }
        return null;
    }

    /**
     * The earlier start wins, and on a tie network is chosen.
     */
    private MaintenanceStateDto preferredScheduledState(long now) {
        MaintenanceStateDto network = networkAvailable() && scheduled(networkState, now) ? networkState : null;
        MaintenanceStateDto local = scheduled(localState, now) ? localState : null;
        if (network == null) {
            return local;
        }
        if (local == null) {
            return network;
        }
        return network.startsAt() <= local.startsAt() ? network : local;
    }

    private boolean active(MaintenanceStateDto state, long now) {
        return state != null && state.isActive(now);
    }

    private boolean scheduled(MaintenanceStateDto state, long now) {
        return state != null && state.isScheduled(now);
    }

    private void requireNetwork(MaintenanceScope scope) {
        if (scope != MaintenanceScope.NETWORK) {
            return;
        }
        // Throws IllegalStateException when network maintenance is off in settings, then defers to
        // requireSharedStorage for the storage check.
        if (!settings.networkEnabled()) {
            throw new IllegalStateException("Network-wide maintenance is disabled in modules.yml.");
        }
        database.requireSharedStorage("Network-wide maintenance");
    }

    public boolean networkAvailable() {
        return settings.networkEnabled() && database.supportsSharedStorage();
    }

    private void warnIfNetworkUnavailable() {
        if (settings.networkEnabled() && !database.supportsSharedStorage()) {
            plugin.getLogger().warning("Network-wide maintenance is configured but unavailable: "
                    + "SQLite is local-only. Use MySQL or MariaDB for shared maintenance state.");
            // Drops any cached network state when shared storage is missing.
            networkState = null;
        }
    }

    private String effectiveServerId() {
        String configured = settings.serverId();
        // A configured id wins unless it is blank or "local"; in that case a connected bridge's id
        // is used, e.g. configured "local" and bridge "lobby-1" gives "lobby-1".
        if ((configured == null || configured.isBlank() || configured.equalsIgnoreCase("local"))
                && bridge != null && bridge.isConnected()) {
            String resolved = bridge.serverId();
            if (resolved != null && !resolved.isBlank() && !resolved.equalsIgnoreCase("local")) {
                return resolved;
            }
        }
        // Falls back to "local" for a blank id; a configured "LOCAL" with no usable bridge id is
        // returned as written.
        return configured == null || configured.isBlank() ? "local" : configured;
    }

    private String localScopeKey(MaintenanceSettings settings) {
        // Trimmed and lowercased, so " Lobby-1" maps to "server:lobby-1" and case variants share
        // one row.
        return "server:" + effectiveServerId().trim().toLowerCase(Locale.ROOT);
    }

    private String scopeKey(MaintenanceScope scope) {
        return scope == MaintenanceScope.NETWORK ? NETWORK_SCOPE : localScopeKey(settings);
    }

    private void setState(MaintenanceScope scope, MaintenanceStateDto state) {
        if (scope == MaintenanceScope.NETWORK) {
            networkState = state;
        } else {
            localState = state;
        }
    }

    private String scopeLabel(MaintenanceScope scope) {
        return scope == MaintenanceScope.NETWORK ? "network" : effectiveServerId();
    }

    /**
     * Truncates to whole seconds and shows the two largest units: 90061000 ms gives "1d 1h", 59999
     * ms gives "59s", and negative input gives "0s".
     */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0L, millis / 1_000L);
        long days = seconds / 86_400L;
        seconds %= 86_400L;
        long hours = seconds / 3_600L;
        seconds %= 3_600L;
        long minutes = seconds / 60L;
        seconds %= 60L;
        if (days > 0L) {
            return days + "d " + hours + "h";
        }
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }
}
