/*
 * Stores player homes in the database and mirrors each player's set in an in-memory map keyed by
 * owner, then by lowercase name. Names are trimmed, lowercased and validated before any query.
 * Completions that message players or run caller code are moved to the main thread through
 * onMainThread. Loading a full list replaces that owner's cached map, while setHome and delete
 * patch it. Every successful change invalidates persistent placeholders and publishes the owner's
 * id on the network, whose PROFILES subscribers call refresh to reload their cached copy.
 */
package vrx.nexcore.module.homes;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.HomeDto;
import vrx.nexcore.network.NetworkPersistentSyncService;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.MessageService;

/** Loads, caches and changes player homes, enforcing home names and per-player limits. */
public final class HomesService {
    /**
     * Allows 1 to 32 lowercase letters, digits, underscores or hyphens, checked after
     * normalizeName. So "  Base " becomes "base" and passes, while "my home" fails.
     */
    private static final Pattern NAME = Pattern.compile("^[a-z0-9_-]{1,32}$");

    private final DatabaseManager database;
    private final MessageService messages;
    private final HomeLimitService limits;
    private final PlaceholderManager placeholders;
    private final NetworkPersistentSyncService networkSync;
    /**
     * Maps owner to (name to home). Both levels are concurrent because preload and delete may
     * update them from database completion threads.
     */
    private final Map<UUID, Map<String, HomeDto>> cache = new ConcurrentHashMap<>();

    public HomesService(DatabaseManager database, MessageService messages, HomeLimitService limits,
                        PlaceholderManager placeholders, NetworkPersistentSyncService networkSync) {
        this.database = Objects.requireNonNull(database, "database");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.placeholders = placeholders;
        this.networkSync = networkSync;
    }

    public static String normalizeName(String name) {
        // Null becomes the empty string, which isValidName then rejects.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean isValidName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    /** True when a home of this (normalized) name may be stored beside the existing ones: replacing one is always allowed. */
    public static boolean withinLimit(Collection<HomeDto> existing, String name, int limit) {
        // With limit 3 and homes a, b and c, saving "a" is allowed because it replaces a home,
        // while "d" is refused. With limit 0 and no homes, everything is refused.
        return existing.stream().anyMatch(home -> home.name().equals(name)) || existing.size() < limit;
    }

    public void loadHome(UUID owner, String name, Consumer<HomeDto> found, Runnable notFound, Runnable failed) {
        String key = normalizeName(name);
        // An invalid name cannot exist in storage, so it is reported as not found without a query.
        if (!isValidName(key)) {
            notFound.run();
            return;
        }
        if (!database.isConnected()) {
            failed.run();
            return;
        }
        // Errors, an empty Optional and a found home each reach exactly one of the three
        // callbacks.
        database.homes().find(owner, key).whenComplete((home, error) -> database.onMainThread(() -> {
            if (error != null) failed.run();
            else if (home.isEmpty()) notFound.run();
            else found.accept(home.get());
        }));
    }

    public void loadHomes(UUID owner, Consumer<List<HomeDto>> loaded, Runnable failed) {
        if (!database.isConnected()) {
            failed.run();
            return;
        }
        database.homes().findByPlayer(owner).whenComplete((homes, error) -> database.onMainThread(() -> {
            if (error != null) {
                failed.run();
                return;
            }
            // A successful full load also replaces the cached homes of this owner.
            remember(owner, homes);
            loaded.accept(homes);
        }));
    }

    public void setHome(Player actor, UUID owner, String ownerName, String name, Location location) {
        String key = normalizeName(name);
        if (!isValidName(key)) {
            messages.sendPlayer(actor, "homes.invalid-name");
            return;
        }
        if (!database.isConnected()) {
            messages.sendPlayer(actor, "homes.storage-not-ready");
            return;
        }
        // Only a player's own homes count against their limit; admins setting another's home are not limited.
        int limit = actor.getUniqueId().equals(owner) ? limits.getLimit(actor) : Integer.MAX_VALUE;
        // Reloads the owner's list from storage instead of trusting the cache, so the limit check
        // counts homes saved elsewhere.
        database.homes().findByPlayer(owner).whenComplete((homes, error) -> database.onMainThread(() -> {
            if (error != null) {
                messages.sendPlayer(actor, "homes.database-error");
                return;
            }
            remember(owner, homes);
            // Replacing an existing home of the same name passes even when the owner is at the
            // limit.
            if (!withinLimit(homes, key, limit)) {
                messages.sendPlayer(actor, "homes.limit-reached", Map.of("limit", limits.describeLimit(actor)));
                return;
            }
            // Overwriting a name keeps that home's original creation time, and a new name gets the
            // current time.
            long createdAt = homes.stream().filter(home -> home.name().equals(key)).mapToLong(HomeDto::createdAt)
                    .findFirst().orElse(System.currentTimeMillis());
            // The location must have a world, because its name is stored.
            HomeDto home = new HomeDto(0L, owner, key, location.getWorld().getName(), location.getX(), location.getY(),
                    location.getZ(), location.getYaw(), location.getPitch(), createdAt);
            database.homes().save(home).whenComplete((ignored, saveError) -> database.onMainThread(() -> {
                if (saveError != null) {
                    messages.sendPlayer(actor, "homes.database-error");
                    return;
                }
                // The cache changes only after the save succeeds. computeIfAbsent also covers an
                // owner whose map was dropped by forget in the meantime.
                cache.computeIfAbsent(owner, ignoredKey -> new ConcurrentHashMap<>()).put(key, home);
                changed(owner);
                messages.sendPlayer(actor, "homes.set", Map.of("home", key, "player", ownerName));
            }));
        }));
    }

    public void deleteHome(Player player, String name) {
        String key = normalizeName(name);
        if (!isValidName(key)) {
            // An invalid name is reported as not found, like a missing home.
            messages.sendPlayer(player, "homes.not-found", Map.of("home", key));
            return;
        }
        if (!database.isConnected()) {
            messages.sendPlayer(player, "homes.storage-not-ready");
            return;
        }
        // Players can only delete their own homes through this path.
        delete(player.getUniqueId(), key).whenComplete((deleted, error) -> database.onMainThread(() -> {
            if (error != null) messages.sendPlayer(player, "homes.database-error");
            else messages.sendPlayer(player, deleted ? "homes.deleted" : "homes.not-found", Map.of("home", key));
        }));
    }

    public CompletableFuture<Boolean> adminDelete(UUID owner, String name) {
        // Unlike deleteHome, this skips name validation and the connection check and hands back
        // the raw future. Callers deal with errors and thread switching themselves.
        return delete(owner, normalizeName(name));
    }

    public Collection<HomeDto> cachedHomes(UUID owner) {
        Map<String, HomeDto> homes = cache.get(owner);
        // Returns a copy, so callers never see later cache changes, and an empty list for owners
        // that were never loaded.
        return homes == null ? List.of() : List.copyOf(homes.values());
    }

    /** Loads a player's homes into the tab-completion cache. */
    public void preload(UUID owner) {
        if (database.isConnected()) {
            // On failure the cache simply stays as it was, and nobody is told.
            database.homes().findByPlayer(owner).thenAccept(homes -> remember(owner, homes));
        }
    }

    /** Reloads the cache of a player whose homes another server changed. */
    public void refresh(String key) {
        try {
            UUID owner = UUID.fromString(key);
            // Only owners already cached are reloaded, so notifications about players this server
            // never loaded cause no query.
            if (cache.containsKey(owner)) preload(owner);
        } catch (IllegalArgumentException ignored) {
            // Keys that are not UUIDs are skipped.
        }
    }

    public void forget(UUID owner) {
        cache.remove(owner);
    }

    public void clear() {
        cache.clear();
    }

    private CompletableFuture<Boolean> delete(UUID owner, String key) {
        return database.homes().delete(owner, key).thenApply(deleted -> {
            // The cache patch and notifications happen only when a row was actually deleted.
            if (deleted) {
                Map<String, HomeDto> homes = cache.get(owner);
                if (homes != null) homes.remove(key);
                changed(owner);
            }
            return deleted;
        });
    }

    private void remember(UUID owner, List<HomeDto> homes) {
        Map<String, HomeDto> byName = new ConcurrentHashMap<>();
        // If two rows share a name, the later one in the list wins.
        for (HomeDto home : homes) byName.put(home.name(), home);
        // The whole map is replaced, which also drops homes deleted elsewhere.
        cache.put(owner, byName);
    }

    private void changed(UUID owner) {
        // Placeholders and network sync are both optional and skipped when absent.
        if (placeholders != null) placeholders.invalidatePersistent(owner);
        if (networkSync != null) networkSync.publish(NetworkPersistentSyncService.DataType.PROFILES, owner.toString());
    }
}
