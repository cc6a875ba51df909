/*
 * Answers placeholder identifiers from in-memory snapshots, so that resolve reads only cached
 * values; the exceptions are that it may start a background reload, and that it hands cooldown_
 * identifiers to PlaceholderManager. Persistent per-player data comes from asynchronous database
 * loads into players. Live per-player state is captured on the main thread into runtime.
 * Server-wide values sit in volatile fields and in the global snapshot. start registers
 * invalidation callbacks, captures runtime data, warms online players and schedules a repeating
 * timer, and stop undoes the listener and timer. The loading and pending sets keep each UUID to
 * one database load in flight and one queued event-driven capture.
 */
package vrx.nexcore.placeholder.papi;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.api.NetworkBridge;
import vrx.nexcore.api.NetworkCountProvider;
import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.ModuleManager;
import vrx.nexcore.placeholder.PlaceholderManager;

public final class PlaceholderCacheService {
    /**
     * Pattern used by formatEpoch, applied in the server's default zone.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final Plugin plugin;
    private final DatabaseManager database;
    private final ModuleManager modules;
    private final ConfigService configs;
    private final PlaceholderManager placeholders;
    /**
     * Persistent snapshots keyed by UUID: invalidation removes an entry and a completed load
     * replaces it; a failed load leaves it untouched.
     */
    private final Map<UUID, PlayerPlaceholderSnapshot> players = new ConcurrentHashMap<>();
    /**
     * Live snapshots: onQuit keeps the entry with online set to false, an event-driven refresh
     * that finds the player offline removes it, and stop clears the map.
     */
    private final Map<UUID, RuntimePlayerSnapshot> runtime = new ConcurrentHashMap<>();
    /**
     * UUIDs with a database load in flight; warm uses add() as its gate, so even a forced warm
     * does not start a second load.
     */
    private final Set<UUID> loading = ConcurrentHashMap.newKeySet();
    /**
     * Invalidations that arrived while a load was in flight; the load's completion handler
     * consumes them.
     */
    private final Set<UUID> pendingPersistentRefresh = ConcurrentHashMap.newKeySet();
    private final Set<UUID> pendingRuntimeRefresh = ConcurrentHashMap.newKeySet();
    /**
     * Starts as the empty snapshot so resolve can answer warp and report counts before the first
     * global load completes.
     */
    private volatile GlobalPlaceholderSnapshot global = GlobalPlaceholderSnapshot.empty();
    /**
     * Set inside a synchronized check-and-set and cleared by the load callback; volatile makes the
     * reset visible to the timer thread.
     */
    private volatile boolean globalLoading;
    private volatile PlaceholderApiSettings settings;
    /**
     * These fields are written by refreshRuntime on the main thread and read by resolve from any
     * thread, so volatile keeps reads at the latest write.
     */
    private volatile int localOnline;
    private volatile int maxPlayers;
    private volatile int loadedWorlds;
    private volatile int cachedNetworkOnline;
    private volatile String serverVersion = "";
    private volatile String cachedLocalServerId = "local";
    private volatile boolean displayEnabled;
    private volatile boolean presentationEnabled;
    private volatile boolean serverSelectorEnabled;
    private volatile boolean adminPanelEnabled;
    /**
     * Lowercased server ids added on demand by networkServerCount; refreshRuntime only updates
     * keys already present.
     */
    private final Map<String, Integer> networkServers = new ConcurrentHashMap<>();
    private final Set<String> networkServerLoading = ConcurrentHashMap.newKeySet();
    /**
     * Timer created by schedule; it is cancelled and replaced on every reload.
     */
    private BukkitTask task;
    private PlaceholderManager.InvalidationRegistration invalidationRegistration;

    /**
     * Stores dependencies only; nothing is loaded or scheduled until start.
     */
    public PlaceholderCacheService(Plugin plugin, DatabaseManager database, ModuleManager modules, ConfigService configs, PlaceholderManager placeholders, PlaceholderApiSettings settings) {
        this.plugin = plugin; this.database = database; this.modules = modules; this.configs = configs; this.placeholders = placeholders; this.settings = settings;
    }

    /**
     * The listener is registered before any loads start, so invalidations raised while the initial
     * loads run still reach the refresh methods; runtime data is captured before warming, so live
     * placeholders resolve at once.
     */
    public void start() {
        invalidationRegistration = placeholders.registerInvalidationListener(new PlaceholderManager.InvalidationListener() {
            @Override public void onPersistentPlayerChanged(UUID playerId) { refreshPersistentPlayer(playerId); }

            @Override public void onRuntimePlayerChanged(UUID playerId) { refreshRuntimePlayer(playerId); }

            @Override public void onGlobalChanged() { refreshGlobal(true); }
        });
        refreshRuntime();
        for (Player player : Bukkit.getOnlinePlayers()) warm(player.getUniqueId(), player.getName(), true);
        refreshGlobal(true);
        schedule();
    }

    /**
     * Settings are swapped before schedule so the timer uses the new period, then the global
     * snapshot and every online player are reloaded regardless of TTL.
     */
    public void reload(PlaceholderApiSettings settings) { this.settings = settings; schedule(); refreshGlobal(true); for (Player player : Bukkit.getOnlinePlayers()) warm(player.getUniqueId(), player.getName(), true); }

    /**
     * Only live state and bookkeeping are cleared; persistent snapshots and the global snapshot
     * stay in memory.
     */
    public void stop() {
        if (invalidationRegistration != null) { invalidationRegistration.unregister(); invalidationRegistration = null; }
        if (task != null && !task.isCancelled()) task.cancel(); task = null; runtime.clear(); loading.clear(); pendingPersistentRefresh.clear(); pendingRuntimeRefresh.clear();
    }

    /**
     * Converts the refresh period to ticks at 50 ms each: 1 s gives 20 ticks, and anything under
     * 50 ms gives 0, which is clamped to 1. The global reload is not forced, so it runs only after
     * globalCacheTtl has elapsed.
     */
    private void schedule() { if (task != null && !task.isCancelled()) task.cancel(); long ticks = Math.max(1L, settings.runtimeRefresh().toMillis() / 50L); task = Bukkit.getScheduler().runTaskTimer(plugin, () -> { refreshRuntime(); refreshGlobal(false); }, ticks, ticks); }

    /**
     * Capture runs first so live placeholders work immediately, while the forced database load
     * completes in the background.
     */
    public void onJoin(Player player) { capture(player); warm(player.getUniqueId(), player.getName(), true); }

    /**
     * Rebuilds the last live snapshot with online false and a new capture time, keeping world,
     * position and the other fields resolvable after quit. A player with no live entry gets none.
     * The persistent data is then reloaded regardless of TTL.
     */
    public void onQuit(Player player) { RuntimePlayerSnapshot last = runtime.get(player.getUniqueId()); if (last != null) runtime.put(player.getUniqueId(), new RuntimePlayerSnapshot(last.uuid(), false, last.world(), last.worldAlias(), last.worldPvp(), last.worldDifficulty(), last.worldTime(), last.worldWeather(), last.x(), last.y(), last.z(), last.ping(), last.gameMode(), last.health(), last.food(), last.level(), last.displayName(), last.flying(), last.allowFlight(), last.adminPanelAccess(), System.currentTimeMillis())); warm(player.getUniqueId(), player.getName(), true); }

    public void onRuntimeEvent(Player player) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();
        // Debounces bursts of events: if a capture is already queued for this player, add returns
        // false and nothing more is scheduled.
        if (!pendingRuntimeRefresh.add(uuid)) return;
        // Runs on the next tick on the main thread; the finally block clears the pending mark even
        // if capture throws, so later events are not blocked for good.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                Player online = Bukkit.getPlayer(uuid);
                if (online != null && online.isOnline()) capture(online); else runtime.remove(uuid);
            } finally { pendingRuntimeRefresh.remove(uuid); }
        });
    }

    /**
     * Not forced, so a snapshot younger than playerCacheTtl is kept.
     */
    public void warm(OfflinePlayer player) { if (player != null) warm(player.getUniqueId(), player.getName(), false); }

    /**
     * With no database connection it returns without scheduling a retry. Example of the TTL check:
     * a TTL of 60 s and a snapshot loaded 30 s ago means an unforced call does nothing.
     */
    private void warm(UUID uuid, String name, boolean force) {
        if (!database.isConnected()) return;
        PlayerPlaceholderSnapshot existing = players.get(uuid);
        if (!force && existing != null && System.currentTimeMillis() - existing.loadedAt() < settings.playerCacheTtl().toMillis()) return;
        if (!loading.add(uuid)) return;
        database.placeholderSnapshots().loadPlayer(uuid, name).whenComplete((snapshot, error) -> {
            // The load mark is released before the pending check so that the re-warm below can
            // pass the loading gate.
            loading.remove(uuid);
            if (error == null && snapshot != null) players.put(uuid, snapshot);
            // An invalidation arrived while loading: the fresh snapshot may already be stale, so load again
            if (pendingPersistentRefresh.remove(uuid)) {
                // The just-stored snapshot is discarded so that resolve does not serve it until
                // the repeated load finishes; its name, if any, becomes the lookup name.
                PlayerPlaceholderSnapshot current = players.remove(uuid);
                String fallback = current != null ? current.name() : name;
                warm(uuid, fallback, true);
            }
        });
    }

    public void invalidatePersistent(UUID uuid) { refreshPersistentPlayer(uuid); }

    /**
     * Iterates over a copy because each refresh removes its key from players; only players that
     * have a cached snapshot are refreshed.
     */
    public void invalidateAllPersistent() { for (UUID uuid : Set.copyOf(players.keySet())) refreshPersistentPlayer(uuid); }

    /**
     * The snapshot is dropped at once, so resolve falls back to defaults instead of stale values.
     * The fallback name may be null when nothing was cached.
     */
    private void refreshPersistentPlayer(UUID uuid) {
        if (uuid == null) return;
        PlayerPlaceholderSnapshot previous = players.remove(uuid);
        String fallbackName = previous == null ? null : previous.name();
        // A load is already running, so the reload is deferred to that load's completion handler
        // instead of being lost to the loading gate.
        if (loading.contains(uuid)) { pendingPersistentRefresh.add(uuid); return; }
        warm(uuid, fallbackName, true);
    }

    /**
     * Uses the same pending set as onRuntimeEvent, so an event and an invalidation for one player
     * share a single queued capture.
     */
    private void refreshRuntimePlayer(UUID uuid) {
        if (uuid == null || !pendingRuntimeRefresh.add(uuid)) return;
        Runnable refresh = () -> {
            try {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null && player.isOnline()) capture(player); else runtime.remove(uuid);
            } finally { pendingRuntimeRefresh.remove(uuid); }
        };
        // Player and world state is read on the main thread, so the refresh runs inline there and
        // is scheduled from any other thread.
        if (Bukkit.isPrimaryThread()) refresh.run(); else Bukkit.getScheduler().runTask(plugin, refresh);
    }

    private void refreshGlobal(boolean force) {
        if (!database.isConnected()) return;
        // Age is measured from the current snapshot's loadedAt; for example, with a 30 s TTL a
        // snapshot 10 s old is kept unless forced.
        long age = System.currentTimeMillis() - global.loadedAt();
        if (!force && age < settings.globalCacheTtl().toMillis()) return;
        // The check-and-set is done under a lock so that two callers cannot both start a global
        // load.
        synchronized (this) {
            if (globalLoading) return;
            globalLoading = true;
        }
        database.placeholderSnapshots().loadGlobal().whenComplete((snapshot, error) -> {
            globalLoading = false;
            // A failed or null result keeps the previous global snapshot.
            if (error == null && snapshot != null) global = snapshot;
        });
    }

    /**
     * Runs on the main thread from start, the timer and the tasks queued by networkServerCount.
     * The server id comes from a registered NetworkBridge, otherwise from config with "local" as
     * the default. Without a NetworkCountProvider, the network count equals the local online count
     * and each tracked server reads the local count if its id matches the local id, else 0.
     * Provider counts below zero are clamped to 0. It ends by capturing every online player.
     */
    private void refreshRuntime() {
        localOnline = Bukkit.getOnlinePlayers().size(); maxPlayers = Bukkit.getMaxPlayers(); loadedWorlds = Bukkit.getWorlds().size(); serverVersion = Bukkit.getBukkitVersion(); NetworkBridge bridge = Bukkit.getServicesManager().load(NetworkBridge.class); cachedLocalServerId = bridge == null ? configs.view(ConfigFile.MODULES).getString("modules.placeholder-api.server-id", "local") : bridge.serverId(); displayEnabled = moduleEnabled("display"); presentationEnabled = moduleEnabled("presentation"); serverSelectorEnabled = moduleEnabled("server-selector"); adminPanelEnabled = moduleEnabled("admin-panel"); NetworkCountProvider provider = Bukkit.getServicesManager().load(NetworkCountProvider.class); cachedNetworkOnline = provider == null ? localOnline : Math.max(0, provider.getNetworkPlayerCount()); for (String id : networkServers.keySet()) networkServers.put(id, provider == null ? (cachedLocalServerId.equalsIgnoreCase(id) ? localOnline : 0) : Math.max(0, provider.getServerPlayerCount(id))); for (Player p : Bukkit.getOnlinePlayers()) capture(p);
    }

    /**
     * The alias comes from world-manager config and defaults to the world name. Thunder is checked
     * before storm, so a thundering world reports THUNDER rather than RAIN. Health is clamped at
     * 0, and the admin-panel flag is the nexcore.adminpanel.use permission.
     */
    private void capture(Player p) { Location l = p.getLocation(); World w = p.getWorld(); String alias = configs.view(ConfigFile.MODULES).getString("modules.world-manager.worlds." + w.getName() + ".alias", w.getName()); String weather = w.isThundering() ? "THUNDER" : w.hasStorm() ? "RAIN" : "CLEAR"; runtime.put(p.getUniqueId(), new RuntimePlayerSnapshot(p.getUniqueId(), true, w.getName(), alias, w.getPVP(), w.getDifficulty().name(), w.getTime(), weather, l.getX(), l.getY(), l.getZ(), p.getPing(), p.getGameMode(), Math.max(0, p.getHealth()), p.getFoodLevel(), p.getLevel(), safe(p.getDisplayName()), p.isFlying(), p.getAllowFlight(), p.hasPermission("nexcore.adminpanel.use"), System.currentTimeMillis())); }

    /**
     * Returns null for blank or unknown identifiers and empty strings or zeros for known
     * identifiers with no cached data. A missing or stale snapshot triggers an unforced background
     * load, but this call still answers from the current cache.
     */
    public String resolve(OfflinePlayer player, String rawIdentifier) {
        if (rawIdentifier == null || rawIdentifier.isBlank()) return null;
        String id = rawIdentifier.toLowerCase(Locale.ROOT);
        UUID uuid = player == null ? null : player.getUniqueId();
        PlayerPlaceholderSnapshot db = uuid == null ? null : players.get(uuid);
        RuntimePlayerSnapshot rt = uuid == null ? null : runtime.get(uuid);
        if (player != null && (db == null || System.currentTimeMillis() - db.loadedAt() >= settings.playerCacheTtl().toMillis())) warm(player);
        if (id.startsWith("cooldown_")) {
            // Cooldowns are resolved live only on the main thread for an online player; every
            // other case reports "0s".
            if (Bukkit.isPrimaryThread() && player != null) {
                Player online = player.getPlayer();
                return online == null ? "0s" : safe(placeholders.resolve(online, id));
            }
            return "0s";
        }
        // Matching is case-insensitive because id is lowercased, so network_server_Lobby looks up
        // "lobby".
        if (id.startsWith("network_server_")) return String.valueOf(networkServerCount(id.substring("network_server_".length())));
        return switch (id) {
            // Prefers the live display name, then the stored name, then the Bukkit name, skipping
            // blank values.
            case "player_name" -> firstNonBlank(rt == null ? "" : rt.displayName(), db == null ? "" : db.name(), player == null ? "" : safe(player.getName()));
            case "player_real_name" -> firstNonBlank(db == null ? "" : db.name(), player == null ? "" : safe(player.getName()));
            case "player_uuid" -> uuid == null ? "" : uuid.toString();
            case "player_online" -> bool(rt != null && rt.online());
            case "player_world" -> rt == null ? "" : rt.world();
            case "player_x" -> number(rt == null ? 0 : rt.x());
            case "player_y" -> number(rt == null ? 0 : rt.y());
            case "player_z" -> number(rt == null ? 0 : rt.z());
            case "player_ping" -> String.valueOf(rt == null ? 0 : rt.ping());
            case "player_gamemode" -> rt == null || rt.gameMode() == null ? "" : rt.gameMode().name();
            case "player_health" -> number(rt == null ? 0 : rt.health());
            case "player_food" -> String.valueOf(rt == null ? 0 : rt.food());
            case "player_level" -> String.valueOf(rt == null ? 0 : rt.level());
            case "player_flying" -> bool(rt != null && rt.flying());
            case "player_first_join" -> formatEpoch(db == null ? 0 : db.firstSeen());
            case "player_last_seen" -> formatEpoch(db == null ? 0 : db.lastSeen());
            case "economy_balance", "balance" -> money(db == null ? null : db.balance());
            case "banking_balance", "bank_balance" -> money(db == null ? null : db.bankBalance());
            case "banking_accounts" -> String.valueOf(db == null ? 0 : db.bankAccounts());
            case "homes_count" -> String.valueOf(db == null ? 0 : db.homes());
            case "warps_count" -> String.valueOf(global.warpCount());
            case "moderation_warnings", "warnings" -> String.valueOf(db == null ? 0 : db.warnings());
            case "moderation_jailed" -> bool(db != null && db.jailed());
            case "moderation_staff_notes" -> String.valueOf(db == null ? 0 : db.staffNotes());
            case "moderation_reports_against" -> String.valueOf(db == null ? 0 : db.reportsAgainst());
            case "moderation_reports_created" -> String.valueOf(db == null ? 0 : db.reportsCreated());
            case "moderation_tickets" -> String.valueOf(db == null ? 0 : db.tickets());
            case "network_online" -> String.valueOf(networkOnline());
            // Uses the server recorded in the database, falling back to this server's id when that
            // is blank or missing.
            case "network_server" -> firstNonBlank(db == null ? "" : db.currentServer(), localServerId());
            case "server_id" -> localServerId();
            case "server_online" -> String.valueOf(localOnline);
            case "server_max_players" -> String.valueOf(maxPlayers);
            case "server_version" -> serverVersion;
            case "server_worlds" -> String.valueOf(loadedWorlds);
            case "server_unique_players" -> String.valueOf(global.uniquePlayers());
            case "server_open_reports" -> String.valueOf(global.openReports());
            case "server_open_tickets" -> String.valueOf(global.openTickets());
            case "profile_status" -> db == null ? "" : db.status();
            case "profile_afk" -> bool(db != null && db.afk());
            case "profile_playtime_ms" -> String.valueOf(db == null ? 0 : db.playtimeMillis());
            case "profile_playtime" -> duration(db == null ? 0 : db.playtimeMillis());
            // Visibility flags default to true when no snapshot is cached.
            case "profile_balance_visible" -> bool(db == null || db.balanceVisible());
            case "profile_playtime_visible" -> bool(db == null || db.playtimeVisible());
            case "profile_homes_visible" -> bool(db == null || db.homesVisible());
            case "scoreboard_enabled" -> bool(db == null || db.scoreboardEnabled());
            case "scoreboard_module_enabled" -> bool(displayEnabled);
            case "tablist_enabled" -> bool(db == null || db.tablistEnabled());
            case "tablist_module_enabled" -> bool(displayEnabled);
            case "presentation_enabled" -> bool(presentationEnabled);
            case "daily_rewards_streak" -> String.valueOf(db == null ? 0 : db.dailyStreak());
            case "daily_rewards_last_login" -> db == null ? "" : db.dailyLastLoginDate();
            case "daily_rewards_last_claim" -> db == null ? "" : db.dailyLastClaimDate();
            // Compares today's date in the configured zone, as yyyy-MM-dd, with the stored claim
            // date text, so only a stored date in the same format can match.
            case "daily_rewards_claimed_today" -> bool(db != null && today().equals(db.dailyLastClaimDate()));
            case "playtime_rewards_ms" -> String.valueOf(db == null ? 0 : db.rewardPlaytimeMillis());
            case "playtime_rewards_time" -> duration(db == null ? 0 : db.rewardPlaytimeMillis());
            case "playtime_rewards_claims" -> String.valueOf(db == null ? 0 : db.playtimeRewardClaims());
            case "world_name" -> rt == null ? "" : rt.world();
            case "world_alias" -> rt == null ? "" : rt.worldAlias();
            case "world_pvp" -> bool(rt != null && rt.worldPvp());
            case "world_difficulty" -> rt == null ? "" : rt.worldDifficulty();
            case "world_time" -> String.valueOf(rt == null ? 0 : rt.worldTime());
            case "world_weather" -> rt == null ? "" : rt.worldWeather();
            case "server_selector_enabled" -> bool(serverSelectorEnabled);
            case "server_selector_network_online" -> String.valueOf(cachedNetworkOnline);
            case "admin_panel_enabled" -> bool(adminPanelEnabled);
            case "admin_panel_access" -> bool(rt != null && rt.adminPanelAccess());
            // Unknown identifiers yield null, the same as blank input.
            default -> null;
        };
    }

    private int networkOnline() { return cachedNetworkOnline; }
    // Unknown servers get a provisional count now and are picked up by the next runtime refresh
    private int networkServerCount(String server) { if (server == null || server.isBlank()) return 0; String normalized = server.toLowerCase(Locale.ROOT); Integer current = networkServers.get(normalized); if (current == null && networkServerLoading.add(normalized)) { networkServers.putIfAbsent(normalized, cachedLocalServerId.equalsIgnoreCase(normalized) ? localOnline : 0); Bukkit.getScheduler().runTask(plugin, () -> { networkServerLoading.remove(normalized); refreshRuntime(); }); } return networkServers.getOrDefault(normalized, 0); }
    /**
     * A module that is not registered counts as disabled.
     */
    private boolean moduleEnabled(String id) { return modules.getModule(id).map(m -> m.isEnabled()).orElse(false); }
    private String localServerId() {
        return cachedLocalServerId;
    }
    /**
     * An invalid configured zone id falls back to UTC instead of failing the placeholder.
     */
    private String today() { String zone = configs.view(ConfigFile.MODULES).getString("modules.daily-rewards.timezone", "UTC"); try { return LocalDate.now(ZoneId.of(zone)).toString(); } catch (Exception ignored) { return LocalDate.now(ZoneId.of("UTC")).toString(); } }
    /**
     * Zero or negative epochs mean "never recorded" and format as an empty string.
     */
    private String formatEpoch(long epoch) { if (epoch <= 0) return ""; return DATE_TIME.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(epoch)); }
    /**
     * Zero units are omitted. Example: 90,061,000 ms is 90,061 s, giving 1 d with 3,661 s left,
     * then 1 h, 1 m and 1 s, so "1d 1h 1m 1s"; 3,600,000 ms gives "1h". Zero or negative input
     * gives "0s".
     */
    private String duration(long ms) { long s = Math.max(0, ms / 1000); long d = s / 86400; s %= 86400; long h = s / 3600; s %= 3600; long m = s / 60; s %= 60; StringBuilder b = new StringBuilder(); if (d > 0) b.append(d).append('d').append(' '); if (h > 0) b.append(h).append('h').append(' '); if (m > 0) b.append(m).append('m').append(' '); if (s > 0 || b.length() == 0) b.append(s).append('s'); return b.toString().trim(); }
    /**
     * Always two decimals rounded half-up: null gives "0.00" and 12.345 gives "12.35".
     */
    private String money(BigDecimal value) { return (value == null ? BigDecimal.ZERO : value).setScale(2, RoundingMode.HALF_UP).toPlainString(); }
    /**
     * At most two decimals with trailing zeros dropped: 64.0 gives "64", 12.346 gives "12.35", and
     * toPlainString keeps 100.00 as "100" rather than exponent form.
     */
    private String number(double value) { return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }
    private String bool(boolean value) { return value ? "true" : "false"; }
    private String safe(String value) { return value == null ? "" : value; }
    /**
     * Returns an empty string when every value is null or blank.
     */
    private String firstNonBlank(String... values) { for (String s : values) if (s != null && !s.isBlank()) return s; return ""; }
}
