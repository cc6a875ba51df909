/*
 * Caches one value per player UUID, where values are loaded asynchronously and a player has at
 * most one shared load in flight at a time. getOrLoad serves an entry that is still within its
 * TTL, or else calls load. load registers one future per player in inFlight, so concurrent callers
 * share it. It stores the result only if neither the player's generation (bumped by put and
 * invalidate) nor the global epoch (bumped by clear) changed while the loader ran. Freshness
 * compares System.currentTimeMillis against each entry's load time.
 */
package vrx.nexcore.database.cache;

import java.time.Duration;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public final class AsyncPlayerCache<V> {

    private final ConcurrentHashMap<UUID, Entry<V>> values = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, CompletableFuture<V>> inFlight = new ConcurrentHashMap<>();
    /**
     * Per-player write counters that put and invalidate bump, so a load that captured an older
     * count knows its result is stale; created lazily, starting at zero.
     */
    private final ConcurrentHashMap<UUID, AtomicLong> generations = new ConcurrentHashMap<>();
    /**
     * Global counter bumped by clear, so that every load already running discards its result.
     */
    private final AtomicLong epoch = new AtomicLong();

    public Optional<V> peek(UUID playerUuid) {
        Entry<V> entry = values.get(playerUuid);
        return entry == null ? Optional.empty() : Optional.of(entry.value());
    }

    /**
     * A negative TTL is clamped to zero. For example, an entry loaded at 1000 with a TTL of 500 ms
     * is fresh at 1500 (500 <= 500) and absent at 1501; isExpired below is the exact opposite
     * test, and a missing entry counts as expired.
     */
    public Optional<V> getFresh(UUID playerUuid, Duration ttl) {
        Entry<V> entry = values.get(playerUuid);
        if (entry == null) return Optional.empty();
        long ttlMillis = Math.max(0L, ttl.toMillis());
        return System.currentTimeMillis() - entry.loadedAt() <= ttlMillis ? Optional.of(entry.value()) : Optional.empty();
    }

    public boolean isExpired(UUID playerUuid, Duration ttl) {
        Entry<V> entry = values.get(playerUuid);
        if (entry == null) return true;
        return System.currentTimeMillis() - entry.loadedAt() > Math.max(0L, ttl.toMillis());
    }

    /**
     * A hit returns a completed future without calling loader. On a miss, if a load is already
     * running, this loader is never called and the caller receives that earlier future.
     */
    public CompletableFuture<V> getOrLoad(UUID playerUuid, Duration ttl, Supplier<CompletableFuture<V>> loader) {
        Optional<V> cached = getFresh(playerUuid, ttl);
        return cached.map(CompletableFuture::completedFuture).orElseGet(() -> load(playerUuid, loader));
    }

    /**
     * Skips the freshness check but still joins a load that is already in flight instead of
     * starting a second one.
     */
    public CompletableFuture<V> refresh(UUID playerUuid, Supplier<CompletableFuture<V>> loader) {
        return load(playerUuid, loader);
    }

    public void put(UUID playerUuid, V value) {
        // The bump comes before the write, so a load that captured the old generation cannot
        // overwrite this value when it completes later.
        generation(playerUuid).incrementAndGet();
        values.put(playerUuid, new Entry<>(value, System.currentTimeMillis()));
    }

    public void invalidate(UUID playerUuid) {
        // Bumping the generation also stops an in-flight load from putting the removed entry back.
        generation(playerUuid).incrementAndGet();
        values.remove(playerUuid);
    }

    /**
     * Only values is emptied; callers already waiting on a running load still get its value, but
     * it is not stored.
     */
    public void clear() {
        epoch.incrementAndGet();
        values.clear();
    }

    public Collection<V> snapshot() {
        // toList builds an unmodifiable list of the values present at the moment of the call.
        return values.values().stream().map(Entry::value).toList();
    }

    public int size() {
        return values.size();
    }

    /**
     * The epoch and generation are captured before loader.get, so any put, invalidate or clear
     * after that point makes the result be discarded. A loader that throws becomes a failed
     * future. Errors and null values reach callers but are never cached. remove(key, future)
     * removes only this exact future, never a newer load for the same player.
     */
    private CompletableFuture<V> load(UUID playerUuid, Supplier<CompletableFuture<V>> loader) {
        CompletableFuture<V> loading = inFlight.computeIfAbsent(playerUuid, key -> {
            long capturedEpoch = epoch.get();
            long capturedGeneration = generation(key).get();
            CompletableFuture<V> future;
            try {
                future = loader.get();
            } catch (Throwable error) {
                CompletableFuture<V> failed = new CompletableFuture<>();
                failed.completeExceptionally(error);
                return failed;
            }
            future.whenComplete((value, error) -> {
                // Discard the result if the cache was cleared or the entry changed while loading
                if (error == null && value != null && epoch.get() == capturedEpoch && generation(key).get() == capturedGeneration) {
                    values.put(key, new Entry<>(value, System.currentTimeMillis()));
                }
                inFlight.remove(key, future);
            });
            return future;
        });
        // A load that finished before its mapping existed was not removed by whenComplete
        if (loading.isDone()) inFlight.remove(playerUuid, loading);
        return loading;
    }

    private AtomicLong generation(UUID playerUuid) {
        return generations.computeIfAbsent(playerUuid, ignored -> new AtomicLong());
    }

    /**
     * Pairs a cached value with the wall-clock millis at which it was stored.
     */
    private record Entry<V>(V value, long loadedAt) {
    }
}
