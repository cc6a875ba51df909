/*
 * Keeps in-memory caches of each player's active ban and mute, filled from the database and kept
 * in step by punish, clear and refresh. Lookups drop expired entries lazily by their release time,
 * while expire sweeps both caches and asks the database to expire rows. Login checks wait briefly
 * for the startup load and a fresh per-player query before reading the cache. A punish, or a clear
 * that deactivated rows, is announced by player UUID to the change publisher.
 */
package vrx.nexcore.module.moderation;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.PunishmentDto;

public final class PunishmentService {
    private final DatabaseManager database;
    private final Consumer<UUID> persistentChangePublisher;

    public enum Type { BAN, MUTE }

    /**
     * One entry per player per type; if several active rows share a type, the last one put wins.
     */
    private final Map<UUID, PunishmentDto> bans = new ConcurrentHashMap<>();
    private final Map<UUID, PunishmentDto> mutes = new ConcurrentHashMap<>();
    /**
     * Starts completed, so a login check before load() does not wait; each load call replaces it.
     */
    private volatile CompletableFuture<Void> loadFuture = CompletableFuture.completedFuture(null);

    public PunishmentService(DatabaseManager database, Consumer<UUID> persistentChangePublisher) {
        this.database = database;
        // A null publisher becomes a no-op, so later calls need no null check.
        this.persistentChangePublisher = persistentChangePublisher == null ? id -> {} : persistentChangePublisher;
    }

    public CompletableFuture<Void> load() {
        CompletableFuture<Void> future = database.moderation().findActivePunishments().thenAccept(this::replaceAll);
        loadFuture = future;
        return future;
    }
    public CompletableFuture<Void> refresh(UUID player) {
        return database.moderation().findActivePunishments(player).thenAccept(list -> replacePlayer(player, list));
    }

    public Optional<PunishmentDto> activeBan(UUID id) { return active(bans, id); }
    public Optional<PunishmentDto> activeMute(UUID id) { return active(mutes, id); }

    /**
     * Blocks the calling thread up to 3 seconds for the startup load and up to 3 more for the
     * per-player query, about 6 seconds at most.
     */
    public Optional<PunishmentDto> activeBanForLogin(UUID id) {
        try {
            // Let the startup cache finish loading first.
            loadFuture.get(3, TimeUnit.SECONDS);
            // Reached only if the load finished normally; a failed load throws ExecutionException
            // and skips straight to the cache.
            List<PunishmentDto> current = database.moderation().findActivePunishments(id)
                    .get(3, TimeUnit.SECONDS);
            replacePlayer(id, current);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag, then answers from the cache.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException ignored) {
            // On failure or timeout, fall back to the cached state.
        }
        return activeBan(id);
    }

    private Optional<PunishmentDto> active(Map<UUID, PunishmentDto> map, UUID id) {
        PunishmentDto punishment = map.get(id);
        if (punishment != null && expired(punishment, System.currentTimeMillis())) {
            // The two-argument remove drops only this exact entry, so a newer punishment stored
            // meanwhile is kept.
            map.remove(id, punishment);
            return Optional.empty();
        }
        return Optional.ofNullable(punishment);
    }

    public CompletableFuture<PunishmentDto> punish(UUID player, Type type, String reason, UUID staff, String staffName, Duration duration) {
        long now = System.currentTimeMillis();
        // Null means permanent: a null, zero or negative duration gives no release time.
        Long expiresAt = PunishmentTime.releaseAt(now, duration);
        // Any active punishment of the same type is deactivated first, so the new row replaces it.
        return database.moderation().deactivate(player, type.name())
                .thenCompose(ignored -> database.moderation()
                .addPunishment(player, type.name(), reason, staff, staffName, now, expiresAt))
                .thenApply(punishment -> {
                    put(type, player, punishment); persistentChangePublisher.accept(player); return punishment;
                });
    }

    public CompletableFuture<Integer> clear(UUID player, Type type) {
        return database.moderation().deactivate(player, type.name()).thenApply(count -> {
            // The cache entry is dropped even when no row changed; only a count above zero
            // triggers the publisher.
            remove(type, player); if (count > 0) persistentChangePublisher.accept(player); return count;
        });
    }

    public CompletableFuture<List<PunishmentDto>> history(UUID player, int limit) {
        return database.moderation().history(player, limit);
    }

    public void expire(long now) {
        bans.entrySet().removeIf(entry -> expired(entry.getValue(), now));
        mutes.entrySet().removeIf(entry -> expired(entry.getValue(), now));
        database.moderation().expirePunishments(now);
    }

    private void replaceAll(List<PunishmentDto> punishments) {
        // A full reload discards everything, including entries added while the query was running.
        bans.clear(); mutes.clear();
        long now = System.currentTimeMillis();
        for (PunishmentDto punishment : punishments) {
            if (expired(punishment, now)) continue;
            put(punishment.type(), punishment.playerUuid(), punishment);
        }
    }

    private void replacePlayer(UUID player, List<PunishmentDto> punishments) {
        bans.remove(player); mutes.remove(player);
        long now = System.currentTimeMillis();
        for (PunishmentDto punishment : punishments) {
            if (expired(punishment, now)) continue;
            // Uses the requested player id rather than the one on each row.
            put(punishment.type(), player, punishment);
        }
    }

    private void put(Type type, UUID player, PunishmentDto punishment) {
        if (type == Type.BAN) bans.put(player, punishment);
        else if (type == Type.MUTE) mutes.put(player, punishment);
    }

    private void put(String type, UUID player, PunishmentDto punishment) {
        // Type names match case-insensitively, e.g. "ban" maps to BAN; unknown names are skipped.
        try { put(Type.valueOf(type.toUpperCase(Locale.ROOT)), player, punishment); }
        catch(IllegalArgumentException ignored) {}
    }

    private void remove(Type type, UUID player) {
        if (type == Type.BAN) bans.remove(player); else if (type == Type.MUTE) mutes.remove(player);
    }

    private boolean expired(PunishmentDto punishment, long now) {
        // A release time equal to now counts as expired, e.g. expiresAt 1000 at now 1000; null
        // never expires.
        return punishment.expiresAt() != null && punishment.expiresAt() <= now;
    }
}
