/*
 * Caches jail states by player UUID and jail locations by lower-cased name, backed by
 * `database.moderation()`. `loadAll` fills both caches. `jail`, `release`, `setLocation` and
 * `deleteLocation` write to the database first and touch the cache only when that future
 * completes. A successful jail or release also passes the UUID to the change publisher. Teleport
 * permits are one-shot, and `expired` scans only the cached states.
 */
package vrx.nexcore.module.moderation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.JailLocationDto;
import vrx.nexcore.database.dto.JailStateDto;

public final class JailService {
    private final DatabaseManager database;
    private final Map<UUID, JailStateDto> jailed = new ConcurrentHashMap<>();
    /**
     * Called with the player's UUID after a jail state is saved or deleted; the constructor
     * substitutes a no-op when null is passed.
     */
    private final java.util.function.Consumer<UUID> persistentChangePublisher;
    /**
     * One-shot permits: `consumeTeleportPermit` removes the UUID and returns whether it was
     * present, so each `permitTeleport` is honoured at most once.
     */
    private final Set<UUID> permittedTeleports = ConcurrentHashMap.newKeySet();
    /**
     * Keys are lower-cased with `Locale.ROOT` for case-insensitive lookup, while the values keep
     * the name as it was saved.
     */
    private final Map<String, JailLocationDto> locations = new ConcurrentHashMap<>();

    public JailService(DatabaseManager database, java.util.function.Consumer<UUID> persistentChangePublisher) {
        this.database = database;
        this.persistentChangePublisher = persistentChangePublisher == null ? ignored -> {} : persistentChangePublisher;
    }

    public CompletableFuture<Void> loadAll() {
        // `thenCombine` waits for both queries, then clears and rebuilds both maps, replacing the
        // caches rather than merging into them.
        return database.moderation().findAllJailed().thenCombine(database.moderation().listJailLocations(), (states, locs) -> {
            jailed.clear();
            for (JailStateDto s : states) {
                jailed.put(s.playerUuid(), s);
            }
            locations.clear();
            for (JailLocationDto l : locs) {
                // Names that differ only in case share a key, and the later entry wins.
                locations.put(l.name().toLowerCase(java.util.Locale.ROOT), l);
            }
            return null;
        });
    }

    public boolean isJailed(UUID uuid) {
        return jailed.containsKey(uuid);
    }

    public Optional<JailStateDto> state(UUID uuid) {
        return Optional.ofNullable(jailed.get(uuid));
    }

    public void permitTeleport(UUID uuid) {
        permittedTeleports.add(uuid);
    }

    public boolean consumeTeleportPermit(UUID uuid) {
        return permittedTeleports.remove(uuid);
    }

    /**
     * Updates the cache only, with no database write and no publish.
     */
    public void remember(JailStateDto state) {
        jailed.put(state.playerUuid(), state);
    }

    /**
     * Queries the database directly and never reads or updates the location cache.
     */
    public CompletableFuture<Optional<JailLocationDto>> jailLocation(String name) {
        return database.moderation().findJailLocation(name);
    }

    public CompletableFuture<List<JailLocationDto>> locations() {
        return database.moderation().listJailLocations();
    }

    /**
     * Reads the cache, not the database; for example, "gamma", "Alpha", "beta" come out as
     * "Alpha", "beta", "gamma".
     */
    public List<String> locationNames() {
        return locations.values().stream()
                .map(JailLocationDto::name)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public CompletableFuture<Void> setLocation(String name, org.bukkit.Location l) {
        JailLocationDto d = new JailLocationDto(name, l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
        // `thenRun` is skipped when the save completes exceptionally, so the cache changes only
        // after a successful save.
        return database.moderation().saveJailLocation(d).thenRun(() -> locations.put(name.toLowerCase(java.util.Locale.ROOT), d));
    }

    public CompletableFuture<Boolean> deleteLocation(String name) {
        return database.moderation().deleteJailLocation(name).thenApply(ok -> {
            // The cache entry is dropped only when the database reports a deletion.
            if (ok) locations.remove(name.toLowerCase(java.util.Locale.ROOT));
            return ok;
        });
    }

    public CompletableFuture<Void> jail(UUID target, String jailName, Duration duration, org.bukkit.Location release, UUID staff) {
        // A single timestamp serves as both the jail start time and the base for the release time.
        long now = System.currentTimeMillis();
        Long releaseAt = PunishmentTime.releaseAt(now, duration);
        // When `release` is null every release field is null, which `toReleaseLocation` reads as
        // having no release location.
        JailStateDto s = new JailStateDto(target, jailName, now, releaseAt,
                release == null ? null : release.getWorld().getName(), release == null ? null : release.getX(),
                release == null ? null : release.getY(), release == null ? null : release.getZ(),
                release == null ? null : release.getYaw(), release == null ? null : release.getPitch(), staff);
        // Cache and publisher are updated only after the state is saved.
        return database.moderation().saveJailState(s).thenRun(() -> {
            jailed.put(target, s);
            persistentChangePublisher.accept(target);
        });
    }

    public CompletableFuture<Optional<JailStateDto>> release(UUID uuid) {
        // Read before deletion so the previous state can still be returned after the cache entry
        // is gone.
        JailStateDto s = jailed.get(uuid);
        return database.moderation().deleteJailState(uuid).thenApply(ok -> {
            // The cache entry is removed whatever the delete result is, but only a confirmed
            // delete is published; the result is empty if nothing was cached.
            jailed.remove(uuid);
            if (ok) {
                persistentChangePublisher.accept(uuid);
            }
            return Optional.ofNullable(s);
        });
    }

    /**
     * Re-reads one state from the database, then replaces the cached entry or removes it when none
     * exists.
     */
    public CompletableFuture<Optional<JailStateDto>> refresh(UUID uuid) {
        return database.moderation().findJailState(uuid).thenApply(state -> {
            if (state.isPresent()) {
                jailed.put(uuid, state.get());
            } else {
                jailed.remove(uuid);
            }
            return state;
        });
    }

    public Optional<Location> releaseLocation(JailStateDto state) {
        return toReleaseLocation(state);
    }

    /**
     * Looks only in the cache and is empty when the name is unknown or its world is not loaded.
     */
    public Optional<Location> jailLocationSync(String jailName) {
        JailLocationDto d = locations.get(jailName.toLowerCase(java.util.Locale.ROOT));
        return d == null ? Optional.empty() : toLocation(d);
    }

    public Optional<Location> toLocation(JailLocationDto d) {
        World w = Bukkit.getWorld(d.world());
        return w == null ? Optional.empty() : Optional.of(new Location(w, d.x(), d.y(), d.z(), d.yaw(), d.pitch()));
    }

    private Optional<Location> toReleaseLocation(JailStateDto s) {
        // Empty when there is no state, no stored release world, or that world is not loaded.
        if (s == null || s.releaseWorld() == null) {
            return Optional.empty();
        }
        World w = Bukkit.getWorld(s.releaseWorld());
        if (w == null) {
            return Optional.empty();
        }
        return Optional.of(new Location(w, s.releaseX(), s.releaseY(), s.releaseZ(), s.releaseYaw().floatValue(), s.releasePitch().floatValue()));
    }

    /**
     * Collects UUIDs whose `releaseAt` `PunishmentTime` deems expired at `now`; nothing is
     * removed, so callers still have to release them.
     */
    public List<UUID> expired(long now) {
        List<UUID> out = new java.util.ArrayList<>();
        for (Map.Entry<UUID, JailStateDto> e : jailed.entrySet()) {
            if (PunishmentTime.expired(e.getValue().releaseAt(), now)) out.add(e.getKey());
        }
        return out;
    }
}
