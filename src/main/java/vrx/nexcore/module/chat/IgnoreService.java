/*
 * Stores each player's ignore list in the player-settings table under one key, as sorted
 * comma-separated UUIDs. It keeps a cache of immutable sets alongside. The async methods go
 * through `getIgnored`, which fills the cache on a miss. The cached methods never touch the
 * database and report an empty list until a load has finished. `toggle` and `remove` replace the
 * cache entry before writing, and `invalidate` drops an entry so the next async read reloads it.
 */
package vrx.nexcore.module.chat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.PlayerSettingDto;

public final class IgnoreService {

    private static final String KEY = "chat.ignore";

    private final DatabaseManager database;
    private final ConcurrentHashMap<UUID, Set<UUID>> cache = new ConcurrentHashMap<>();

    public IgnoreService(DatabaseManager database) {
        this.database = database;
    }

    public CompletableFuture<Set<UUID>> getIgnored(UUID owner) {
        Set<UUID> cached = cache.get(owner);
        // A cache hit returns an already completed future, so later stages may run on the calling
        // thread.
        if (cached != null) return CompletableFuture.completedFuture(cached);
        // On a miss, parallel callers each query the database, and the last `put` wins.
        return database.playerSettings().findAll(owner).thenApply(settings -> {
            Set<UUID> parsed = parse(settings.get(KEY));
            cache.put(owner, parsed);
            return parsed;
        });
    }

    public CompletableFuture<Boolean> toggle(UUID owner, UUID target) {
        return getIgnored(owner).thenCompose(current -> {
            Set<UUID> next = new HashSet<>(current);
            // `add` returns false when the target is already present, and then the call unignores
            // instead. The resulting Boolean is true only when the target is now ignored.
            boolean ignored = next.add(target);
            if (!ignored) next.remove(target);
            Set<UUID> immutable = Collections.unmodifiableSet(next);
            // The cache holds the new set before the upsert completes, even if the write later
            // fails.
            cache.put(owner, immutable);
            PlayerSettingDto dto = new PlayerSettingDto(owner, KEY, serialize(immutable), System.currentTimeMillis());
            return database.playerSettings().upsert(dto).thenApply(v -> ignored);
        });
    }

    public CompletableFuture<Boolean> remove(UUID owner, UUID target) {
        return getIgnored(owner).thenCompose(current -> {
            // Nothing is written when the target was not on the list.
            if (!current.contains(target)) return CompletableFuture.completedFuture(false);
            Set<UUID> next = new HashSet<>(current);
            next.remove(target);
            Set<UUID> immutable = Collections.unmodifiableSet(next);
            cache.put(owner, immutable);
            PlayerSettingDto dto = new PlayerSettingDto(owner, KEY, serialize(immutable), System.currentTimeMillis());
            return database.playerSettings().upsert(dto).thenApply(v -> true);
        });
    }

    public Set<UUID> getIgnoredCached(UUID owner) {
        Set<UUID> values = cache.get(owner);
        return values == null ? Set.of() : values;
    }

    public CompletableFuture<Boolean> isIgnoring(UUID owner, UUID target) {
        return getIgnored(owner).thenApply(set -> set.contains(target));
    }

    public boolean isIgnoringCached(UUID owner, UUID target) {
        Set<UUID> values = cache.get(owner);
        return values != null && values.contains(target);
    }

    public void preload(UUID owner) {
        // A failed load is swallowed. The owner keeps no cache entry, so cached checks see nobody
        // ignored until a later `getIgnored` succeeds.
        getIgnored(owner).exceptionally(ex -> Set.of());
    }

    public void invalidate(UUID owner) {
        cache.remove(owner);
    }

    private Set<UUID> parse(String value) {
        if (value == null || value.isBlank()) return Set.of();
        Set<UUID> result = new HashSet<>();
        // Tokens are trimmed, so "a, b" parses like "a,b". A token that is not a UUID is dropped
        // rather than failing the whole list.
        for (String token : value.split(",")) {
            try {
                result.add(UUID.fromString(token.trim()));
            } catch (IllegalArgumentException ignored) {
                // Invalid tokens are skipped.
            }
        }
        return Collections.unmodifiableSet(result);
    }

    private String serialize(Set<UUID> values) {
        // An empty set serializes to an empty string, which `parse` reads back as an empty set.
        return values.stream().map(UUID::toString).sorted().reduce((a, b) -> a + "," + b).orElse("");
    }
}
