/*
 * Tracks per-player cooldowns in an in-memory cache keyed by player, normalized id and scope, with
 * optional write-through to a repository. Scope is either "network" or "server:<id>" built from
 * the configured server id. Synchronous checks read only the cache, while the persistent variants,
 * loadPlayer and refreshNetwork call the repository, return futures and fill the cache from their
 * results. Expired cache entries are dropped lazily on read and in bulk by cleanupExpired. Static
 * helpers parse and print compact durations such as "90s" or "1m 31s".
 */
package vrx.nexcore.service.cooldown;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.CooldownDto;
import vrx.nexcore.database.repository.CooldownRepository;

public final class CooldownService {

    private final DatabaseManager database;
    private final CooldownRepository repository;
    /**
     * Expiry in epoch milliseconds per player, id and scope; it only holds what was set or loaded
     * here, and a miss reads as no cooldown.
     */
    private final Map<Key, Long> cache = new ConcurrentHashMap<>();
    /**
     * Feeds only localScope; after setServerId, lookups use the new scope, so entries cached under
     * an earlier id are no longer found.
     */
    private volatile String serverId;

    public CooldownService(DatabaseManager database, String serverId) {
        this.database = database;
        this.repository = database.cooldowns();
        this.serverId = normalizeServerId(serverId);
    }

    public void setServerId(String serverId) {
        this.serverId = normalizeServerId(serverId);
    }

    public boolean isActive(UUID uuid, String id, CooldownOptions options) {
        return remainingMillis(uuid, id, options) > 0L;
    }

    /**
     * A player holding the bypass permission is reported as not on cooldown, whatever the cache
     * holds.
     */
    public boolean isActive(Player player, String id, CooldownOptions options) {
        return !bypasses(player, options) && isActive(player.getUniqueId(), id, options);
    }

    /**
     * Bypassing players get true and no cooldown is recorded; otherwise a live cached cooldown
     * gives false, and a free slot is set and gives true, with persistent options also upserting
     * the row.
     */
    public boolean tryAcquire(Player player, String id, Duration duration, CooldownOptions options) {
        if (bypasses(player, options)) return true;
        if (isActive(player.getUniqueId(), id, options)) return false;
        set(player.getUniqueId(), id, duration, options);
        return true;
    }

    public CompletableFuture<Boolean> tryAcquirePersistent(
            Player player,
            String id,
            Duration duration,
            boolean networkSync,
            String bypassPermission
    ) {
        // Same rule as bypasses(), applied to the permission passed in directly.
        if (bypassPermission != null && !bypassPermission.isBlank() && player.hasPermission(bypassPermission)) {
            return CompletableFuture.completedFuture(true);
        }

        UUID uuid = player.getUniqueId();
        String normalized = normalizeId(id);
        long now = System.currentTimeMillis();
        // Runs after id normalization and before the storage check, so a bad id or duration throws
        // IllegalArgumentException before any network check.
        long expiresAt = safeExpiry(duration);
        requireNetworkStorage(networkSync);
        String scope = networkSync ? "network" : localScope();

        // The repository decides whether the slot is free; the cache is written only when it
        // reports success, so a refusal leaves cached state unchanged.
        return repository.tryAcquire(uuid, normalized, scope, expiresAt, now)
                .thenApply(acquired -> {
                    if (acquired) cache.put(new Key(uuid, normalized, scope), expiresAt);
                    return acquired;
                });
    }

    public void set(UUID uuid, String id, Duration duration, CooldownOptions options) {
        String normalized = normalizeId(id);
        long expiresAt = safeExpiry(duration);
        String scope = scope(options);
        cache.put(new Key(uuid, normalized, scope), expiresAt);

        // Memory-only cooldowns stop here; persistent ones are also upserted under the same scope
        // key the cache uses.
        if (options.persistent()) {
            repository.upsert(new CooldownDto(uuid, normalized, scope, expiresAt));
        }
    }

    /**
     * Like set with persistent options, but returns the upsert future so callers can wait for the
     * write; the cache is updated before the write completes.
     */
    public CompletableFuture<Void> setPersistent(UUID uuid, String id, Duration duration, boolean networkSync) {
        requireNetworkStorage(networkSync);
        String normalized = normalizeId(id);
        long expiresAt = safeExpiry(duration);
        String scope = networkSync ? "network" : localScope();
        cache.put(new Key(uuid, normalized, scope), expiresAt);
        return repository.upsert(new CooldownDto(uuid, normalized, scope, expiresAt));
    }

    /**
     * Clears only the scope the options select; a cooldown in the other scope is untouched.
     */
    public void reset(UUID uuid, String id, CooldownOptions options) {
        String normalized = normalizeId(id);
        String scope = scope(options);
        cache.remove(new Key(uuid, normalized, scope));
        if (options.persistent()) {
            repository.delete(uuid, normalized, scope);
        }
    }

    public CompletableFuture<Void> resetPersistent(UUID uuid, String id, boolean networkSync) {
        requireNetworkStorage(networkSync);
        String normalized = normalizeId(id);
        String scope = networkSync ? "network" : localScope();
        cache.remove(new Key(uuid, normalized, scope));
        return repository.delete(uuid, normalized, scope);
    }

    /**
     * Reads exactly one scope, network or this server's, and never combines the two as
     * remainingMillisAny does.
     */
    public long remainingMillis(UUID uuid, String id, CooldownOptions options) {
        requireNetworkStorage(options.networkSync());
        String normalized = normalizeId(id);
        long now = System.currentTimeMillis();

        if (options.networkSync()) {
            return remainingForScope(uuid, normalized, "network", now);
        }

        return remainingForScope(uuid, normalized, localScope(), now);
    }

    public String formattedRemaining(UUID uuid, String id, CooldownOptions options) {
        return formatDuration(remainingMillis(uuid, id, options));
    }

    /**
     * Returns the larger remaining time of the local and network scopes and calls no
     * shared-storage check. Example: 2 000 ms local and 7 000 ms network gives 7 000.
     */
    public long remainingMillisAny(UUID uuid, String id) {
        String normalized = normalizeId(id);
        long now = System.currentTimeMillis();
        return Math.max(
                remainingForScope(uuid, normalized, localScope(), now),
                remainingForScope(uuid, normalized, "network", now)
        );
    }

    public String formattedRemainingAny(UUID uuid, String id) {
        return formatDuration(remainingMillisAny(uuid, id));
    }

    /**
     * Answers from the cache when it holds a live entry; otherwise loads the expiry from storage,
     * caching it if still ahead and removing any stale entry if not. Example: an expiry 5 000 ms
     * ahead yields 5000 and a cache put, while a past one yields 0.
     */
    public CompletableFuture<Long> queryPersistent(UUID uuid, String id, boolean networkSync) {
        requireNetworkStorage(networkSync);
        String normalized = normalizeId(id);
        String scope = networkSync ? "network" : localScope();
        long cached = remainingForScope(uuid, normalized, scope, System.currentTimeMillis());
        if (cached > 0L) return CompletableFuture.completedFuture(cached);

        return repository.findExpiry(uuid, normalized, scope)
                .thenApply(expiresAt -> {
                    // The clock is read again because the lookup may complete later than the call.
                    long remaining = Math.max(0L, expiresAt - System.currentTimeMillis());
                    Key key = new Key(uuid, normalized, scope);
                    if (remaining > 0L) cache.put(key, expiresAt);
                    else cache.remove(key);
                    return remaining;
                });
    }

    /**
     * Replaces the cached network cooldowns of exactly the given players with the active rows
     * storage returns for them.
     */
    public CompletableFuture<Void> refreshNetwork(Collection<UUID> onlineUuids) {
        requireNetworkStorage(true);
        // Copied up front so later changes to the caller's collection affect neither the query nor
        // the eviction below.
        List<UUID> snapshot = List.copyOf(onlineUuids);
        long now = System.currentTimeMillis();
        return repository.findActiveNetwork(snapshot, now)
                .thenAccept(rows -> {
                    Set<UUID> players = Set.copyOf(snapshot);
                    // Evicts before inserting so a network cooldown removed from storage also
                    // vanishes here; other players' entries and all local entries stay.
                    cache.keySet().removeIf(key -> key.scope.equals("network") && players.contains(key.uuid));
                    for (CooldownDto row : rows) {
                        cache.put(
                                new Key(row.playerUuid(), normalizeId(row.cooldownId()), "network"),
                                row.expiresAt()
                        );
                    }
                });
    }

    /**
     * Caches this server's active rows for the player; the id is normalized, while the stored
     * scope key is used as it is.
     */
    public CompletableFuture<Void> loadPlayer(UUID uuid) {
        long now = System.currentTimeMillis();
        return repository.findActive(uuid, localScope(), now)
                .thenAccept(rows -> {
                    for (CooldownDto row : rows) {
                        cache.put(
                                new Key(uuid, normalizeId(row.cooldownId()), row.scopeKey()),
                                row.expiresAt()
                        );
                    }
                });
    }

    /**
     * Removes the player's entries in every scope from the cache only; storage is not touched.
     */
    public void unloadPlayer(UUID uuid) {
        cache.keySet().removeIf(key -> key.uuid.equals(uuid));
    }

    public CompletableFuture<List<CooldownDto>> activePersistent(UUID uuid) {
        return repository.findActive(uuid, localScope(), System.currentTimeMillis());
    }

    /**
     * Clears the cache first, then deletes every stored row for the player; the future carries the
     * repository's result.
     */
    public CompletableFuture<Integer> resetAllPersistent(UUID uuid) {
        unloadPlayer(uuid);
        return database.cooldowns().deleteAll(uuid);
    }

    /**
     * Uses the same cutoff as active(): an expiry equal to now counts as expired, both in the
     * cache and in the repository delete.
     */
    public void cleanupExpired() {
        long now = System.currentTimeMillis();
        cache.entrySet().removeIf(entry -> entry.getValue() <= now);
        repository.deleteExpired(now);
    }

    /**
     * Accepts one positive integer without leading zeros plus a unit, after trimming and
     * lowercasing: "90s", "5M", "250ms". Zero and compound forms like "1h30m" are rejected. A
     * digit string beyond the long range makes parseLong throw NumberFormatException, which is
     * itself an IllegalArgumentException.
     */
    public static Duration parseDuration(String input) {
        if (input == null) throw new IllegalArgumentException("Duration is required.");
        String value = input.trim().toLowerCase(Locale.ROOT);
        if (!value.matches("[1-9][0-9]*(ms|s|m|h|d)")) {
            throw new IllegalArgumentException("Invalid duration: " + input);
        }
        long amount = Long.parseLong(value.replaceAll("[^0-9]", ""));
        // Checked before the last-character switch because "ms" also ends in 's' and would
        // otherwise be read as seconds.
        if (value.endsWith("ms")) return Duration.ofMillis(amount);
        return switch (value.charAt(value.length() - 1)) {
            case 's' -> Duration.ofSeconds(amount);
            case 'm' -> Duration.ofMinutes(amount);
            case 'h' -> Duration.ofHours(amount);
            case 'd' -> Duration.ofDays(amount);
            default -> throw new IllegalArgumentException("Invalid duration: " + input);
        };
    }

    /**
     * Rounds up to whole seconds, then prints non-zero units from largest to smallest, separated
     * by spaces. Example: 90_001 ms becomes 91 s, printed "1m 31s"; 90_061_000 ms prints "1d 1h 1m
     * 1s"; 3_600_000 ms prints "1h"; 500 ms prints "1s".
     */
    public static String formatDuration(long millis) {
        if (millis <= 0L) return "0s";
        long seconds = (millis + 999L) / 1000L;
        long days = seconds / 86_400L;
        seconds %= 86_400L;
        long hours = seconds / 3_600L;
        seconds %= 3_600L;
        long minutes = seconds / 60L;
        seconds %= 60L;

        StringBuilder out = new StringBuilder();
        if (days > 0L) out.append(days).append('d');
        if (hours > 0L) append(out, hours + "h");
        if (minutes > 0L) append(out, minutes + "m");
        if (seconds > 0L || out.isEmpty()) append(out, seconds + "s");
        return out.toString();
    }

    /**
     * An expired entry is removed only if it still holds the value read, so a newer expiry stored
     * in between by another call survives.
     */
    private long remainingForScope(UUID uuid, String id, String scope, long now) {
        Key key = new Key(uuid, id, scope);
        Long expiresAt = cache.get(key);
        if (expiresAt == null) return 0L;
        if (expiresAt <= now) {
            cache.remove(key, expiresAt);
            return 0L;
        }
        return expiresAt - now;
    }

    private boolean bypasses(Player player, CooldownOptions options) {
        String permission = options.bypassPermission();
        return permission != null && !permission.isBlank() && player.hasPermission(permission);
    }

    private String scope(CooldownOptions options) {
        requireNetworkStorage(options.networkSync());
        return options.networkSync() ? "network" : localScope();
    }

    /**
     * The check itself belongs to DatabaseManager and runs only for network scope.
     */
    private void requireNetworkStorage(boolean networkSync) {
        if (networkSync) database.requireSharedStorage("Network cooldowns");
    }

    private String localScope() {
        return "server:" + serverId;
    }

    /**
     * Rejects null, zero and negative durations, then adds the duration to the current time with
     * overflow detection. Example: 5 s at now = 1 000 gives 6 000. toMillis also throws
     * ArithmeticException for huge durations, so that case is reported as too large as well.
     */
    private long safeExpiry(Duration duration) {
        if (duration == null || duration.isNegative() || duration.isZero()) {
            throw new IllegalArgumentException("Cooldown duration must be positive.");
        }
        try {
            return Math.addExact(System.currentTimeMillis(), duration.toMillis());
        } catch (ArithmeticException ex) {
            throw new IllegalArgumentException("Cooldown duration is too large.", ex);
        }
    }

    /**
     * Trims, lowercases and turns spaces into hyphens, then requires 1 to 96 characters from a-z,
     * 0-9, '.', '_' and '-', starting with a letter or digit. Example: " Daily Reward " becomes
     * "daily-reward".
     */
    private static String normalizeId(String id) {
        if (id == null) throw new IllegalArgumentException("Cooldown id is required.");
        String value = id.trim().toLowerCase(Locale.ROOT).replace(' ', '-');
        if (!value.matches("[a-z0-9][a-z0-9._-]{0,95}")) {
            throw new IllegalArgumentException("Invalid cooldown id: " + id);
        }
        return value;
    }

    /**
     * Null, empty or blank ids fall back to "local"; " Lobby-1 " becomes "lobby-1", which gives
     * the scope "server:lobby-1".
     */
    private static String normalizeServerId(String id) {
        String value = id == null ? "local" : id.trim().toLowerCase(Locale.ROOT);
        return value.isEmpty() ? "local" : value;
    }

    private static void append(StringBuilder out, String value) {
        if (!out.isEmpty()) out.append(' ');
        out.append(value);
    }

    /**
     * Record equality lets a freshly built key match a stored one with the same three values.
     */
    private record Key(UUID uuid, String id, String scope) {}
}
