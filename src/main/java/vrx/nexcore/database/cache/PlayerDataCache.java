/*
 * Write-back cache of PlayerDto per UUID in front of PlayerRepository. load returns the cached
 * player or reads the stored row, keeping its firstSeen, setting the current name and lastSeen,
 * and caching the result as dirty. update also marks entries dirty. flush and flushAll upsert
 * dirty entries and then mark an entry clean only if the cached DTO still equals what was written.
 * invalidate drops an entry without writing it.
 */
package vrx.nexcore.database.cache;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import vrx.nexcore.database.dto.PlayerDto;
import vrx.nexcore.database.repository.PlayerRepository;

public final class PlayerDataCache {

    private final PlayerRepository repository;
    private final Map<UUID, CachedPlayer> cache = new ConcurrentHashMap<>();

    public PlayerDataCache(PlayerRepository repository) {
        this.repository = repository;
    }

    /**
     * A cached entry is returned unchanged, ignoring currentName and now. Otherwise a stored row
     * with firstSeen 100 and now 500 yields PlayerDto(uuid, name, 100, 500), and a player with no
     * row gets firstSeen = lastSeen = now.
     */
    public CompletableFuture<PlayerDto> load(UUID uuid, String currentName, long now) {
        CachedPlayer existing = cache.get(uuid);
        if (existing != null) {
            return CompletableFuture.completedFuture(existing.player());
        }

        return repository.findByUuid(uuid).thenApply(found -> {
            PlayerDto dto = found
                    .map(old -> new PlayerDto(uuid, currentName, old.firstSeen(), now))
                    .orElseGet(() -> new PlayerDto(uuid, currentName, now, now));
            // Marked dirty because the name and lastSeen may differ from the stored row, so the
            // next flush writes them.
            cache.put(uuid, new CachedPlayer(dto, true));
            return dto;
        });
    }

    public Optional<PlayerDto> get(UUID uuid) {
        CachedPlayer value = cache.get(uuid);
        return value == null ? Optional.empty() : Optional.of(value.player());
    }

    public void update(PlayerDto player) {
        cache.put(player.uuid(), new CachedPlayer(player, true));
    }

    /**
     * A missing or clean entry completes at once with no repository call. An entry invalidated
     * during the write is not re-added, because computeIfPresent does nothing for an absent key.
     */
    public CompletableFuture<Void> flush(UUID uuid) {
        CachedPlayer entry = cache.get(uuid);
        if (entry == null || !entry.dirty()) {
            return CompletableFuture.completedFuture(null);
        }
        // Only mark clean if the entry was not changed while the write was running
        return repository.upsert(entry.player()).thenRun(() ->
                cache.computeIfPresent(uuid, (key, current) -> current.player().equals(entry.player())
                        ? new CachedPlayer(current.player(), false) : current));
    }

    /**
     * Dirty DTOs are collected once and written in one batch; record equality compares all four
     * fields, so an entry updated after collection stays dirty.
     */
    public CompletableFuture<Void> flushAll() {
        java.util.Collection<PlayerDto> dirty = cache.values().stream()
                .filter(CachedPlayer::dirty)
                .map(CachedPlayer::player)
                .toList();
        if (dirty.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        return repository.upsertAll(dirty).thenRun(() ->
                dirty.forEach(player -> cache.computeIfPresent(player.uuid(),
                        (key, current) -> current.player().equals(player) ? new CachedPlayer(current.player(), false) : current)));
    }

    public void invalidate(UUID uuid) {
        cache.remove(uuid);
    }

    public java.util.Collection<PlayerDto> snapshot() {
        return cache.values().stream().map(CachedPlayer::player).toList();
    }

    public int size() {
        return cache.size();
    }

    /**
     * dirty is true while the cached value has not yet been confirmed as written by a flush.
     */
    private record CachedPlayer(PlayerDto player, boolean dirty) {
    }
}
