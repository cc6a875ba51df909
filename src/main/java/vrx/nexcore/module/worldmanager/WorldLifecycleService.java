/*
 * Coordinates creating, importing, loading, unloading and deleting worlds by combining the world
 * registry, stored world settings, teleport evacuation and the file service. Every non-private
 * method asserts the Bukkit main thread, and the deletion callback is also moved back onto it, so
 * the two plain collections are only touched from that thread. These collections hold pending
 * delete confirmations per requester and the lower-cased names of worlds being deleted. Deletion
 * takes two steps: requestDelete stores a timed confirmation that isDeleteConfirmed consumes.
 * deleteWorldAsync then unloads the world, marks it as deleting, hands the folder to the file
 * service and unregisters it on the main thread once the folder is gone. Operations that change
 * which worlds are loaded or registered start an async refresh of the importable-folder list.
 */
package vrx.nexcore.module.worldmanager;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.plugin.java.JavaPlugin;

final class WorldLifecycleService {
    private final JavaPlugin plugin;
    private final WorldRegistryService registry;
    private final WorldSettingsService worldSettings;
    private final WorldTeleportService teleports;
    private final WorldFileService files;
    /**
     * Keyed by requester, so a new request replaces any earlier pending one from the same
     * requester.
     */
    private final Map<UUID, PendingDelete> pendingDeletes = new HashMap<>();
    /**
     * Lower-cased names, added before the async deletion starts and removed on the main thread
     * when it ends. While a name is present, any create, import, load, unload or delete of that
     * name fails.
     */
    private final Set<String> deletingWorlds = new HashSet<>();

    private WorldManagerSettings settings;

    WorldLifecycleService(
            JavaPlugin plugin,
            WorldRegistryService registry,
            WorldSettingsService worldSettings,
            WorldTeleportService teleports,
            WorldFileService files,
            WorldManagerSettings settings
    ) {
        this.plugin = plugin;
        this.registry = registry;
        this.worldSettings = worldSettings;
        this.teleports = teleports;
        this.files = files;
        this.settings = settings;
    }

    void reload(WorldManagerSettings settings) {
        assertPrimaryThread();
        this.settings = settings;
        // Pending confirmations are dropped so none made under the old timeout survive the reload.
        // deletingWorlds is kept, so deletions already in flight still block their names.
        pendingDeletes.clear();
    }

    void shutdown() {
        assertPrimaryThread();
        pendingDeletes.clear();
        deletingWorlds.clear();
    }

    void loadConfiguredWorldsOnStartup() {
        assertPrimaryThread();
        if (!settings.autoLoadConfiguredWorlds()) return;

        for (String worldName : registry.configuredWorldNames()) {
            // Worlds already loaded under any letter case are skipped, and folders without
            // level.dat are only warned about.
            if (registry.findLoadedIgnoreCase(worldName) != null) continue;
            if (!files.isImportableWorldFolder(worldName)) {
                plugin.getLogger().warning("World Manager skipped registered "
                        + "world '" + worldName + "' because its folder is "
                        + "missing or invalid.");
                continue;
            }
            try {
                loadRegistered(worldName);
                plugin.getLogger().info("World Manager loaded registered world '"
                        + worldName + "'.");
            } catch (RuntimeException exception) {
                // One failing world does not stop the remaining ones from loading.
                plugin.getLogger().warning("World Manager could not load "
                        + "registered world '" + worldName + "': "
                        + exception.getMessage());
            }
        }
    }

    World create(String name, World.Environment environment, String alias) {
        assertPrimaryThread();
        validateWorldName(name);
        ensureNotDeleting(name);
        World alreadyLoaded = registry.findLoadedIgnoreCase(name);
        if (alreadyLoaded != null) {
            // A loaded but unregistered world is registered instead of recreated.
            if (!registry.isConfigured(alreadyLoaded.getName())) {
                registry.validateAlias(alias, alreadyLoaded.getName());
                registry.saveDefaults(alreadyLoaded, alias);
                worldSettings.applyStoredSettings(alreadyLoaded);
                refreshImportableFolderCache();
                return alreadyLoaded;
            }
            throw failure("world-manager.world-exists", "world", name);
        }
        // A folder with no loaded world is refused here; importWorld is the path that accepts
        // existing folders.
        if (files.folderExists(name)) {
            throw failure("world-manager.world-exists", "world", name);
        }
        registry.validateAlias(alias, null);
        // The alias was already validated above, so a bad alias fails before any world is
        // generated.
        World world = Bukkit.createWorld(new WorldCreator(name)
                .environment(environment));
        if (world == null) throw failure("world-manager.create-failed",
                "world", name);
        try {
            registry.saveDefaults(world, alias);
            worldSettings.applyStoredSettings(world);
            refreshImportableFolderCache();
            return world;
        } catch (RuntimeException exception) {
            // The world stays loaded even when persisting its defaults fails, and the exception
            // still reaches the caller.
            plugin.getLogger().warning("World '" + name + "' was created but "
                    + "World Manager could not persist its defaults: "
                    + exception.getMessage());
            throw exception;
        }
    }

    World importWorld(
            String folderName,
            World.Environment environment,
            String alias
    ) {
        assertPrimaryThread();
        validateWorldName(folderName);
        ensureNotDeleting(folderName);
        // The checks run in order: the folder must hold a world, the world must not be loaded, and
        // it must not be registered.
        if (!files.isImportableWorldFolder(folderName)) {
            throw failure("world-manager.folder-not-world", "world",
                    folderName);
        }
        if (registry.findLoadedIgnoreCase(folderName) != null) {
            throw failure("world-manager.already-loaded", "world", folderName);
        }
        if (registry.isConfigured(folderName)) {
            throw failure("world-manager.already-registered", "world",
                    folderName);
        }
        registry.validateAlias(alias, null);

        // CraftBukkit keeps the existing level when the directory exists.
        World world = Bukkit.createWorld(new WorldCreator(folderName)
                .environment(environment));
        if (world == null) {
            throw failure("world-manager.import-failed", "world", folderName);
        }
        registry.saveDefaults(world, alias);
        worldSettings.applyStoredSettings(world);
        refreshImportableFolderCache();
        return world;
    }

    World load(String nameOrAlias) {
        assertPrimaryThread();
        // Aliases are resolved first, so the name that is validated and looked up is the
        // configured world name.
        String name = registry.resolveConfiguredName(nameOrAlias);
        validateWorldName(name);
        ensureNotDeleting(name);

        // Loading is limited to registered worlds.
        World loaded = registry.findLoadedIgnoreCase(name);
        if (loaded != null) return loaded;
        if (!registry.isConfigured(name)) {
            throw failure("world-manager.not-registered", "world", name);
        }
        World world = loadRegistered(name);
        refreshImportableFolderCache();
        return world;
    }

    void unload(World world, boolean save) {
        assertPrimaryThread();

        if (registry.isProtectedDefaultWorld(world)) {
            throw failure("world-manager.protected-world", "world",
                    world.getName());
        }
        ensureNotDeleting(world.getName());
        // Players are moved out before unloading, because Bukkit's unloadWorld fails while players
        // remain. If the unload still returns false, the evacuation and onWorldUnload have already
        // happened.
        teleports.evacuate(world, settings.fallbackWorld(),
                settings.movePlayersOnUnload());
        worldSettings.onWorldUnload(world);

        if (!Bukkit.unloadWorld(world, save)) {
            throw failure("world-manager.unload-failed", "world",
                    world.getName());
        }
        refreshImportableFolderCache();
    }

    void requestDelete(UUID requester, String worldName) {
        assertPrimaryThread();

        String resolved = registry.resolveConfiguredName(worldName);
        validateWorldName(resolved);
        if (registry.isProtectedDefaultWorldName(resolved)) {
            throw failure("world-manager.protected-world", "world", resolved);
        }
        // Unregistered worlds that exist only as a folder may also be deleted.
        if (!registry.isConfigured(resolved) && !files.folderExists(resolved)) {
            throw failure("world-manager.unknown-world", "world", resolved);
        }
        // Expiry is the current time plus the timeout, both in milliseconds; a 30-second timeout
        // requested at time T gives expiresAt T + 30000.
        pendingDeletes.put(requester, new PendingDelete(resolved,
                System.currentTimeMillis()
                + settings.deleteConfirmationTimeout().toMillis()));
    }

    boolean isDeleteConfirmed(UUID requester, String worldName) {
        assertPrimaryThread();

        PendingDelete pending = pendingDeletes.get(requester);
        // Any mismatch also consumes the pending entry, so a late or wrong confirmation needs a
        // fresh request. The given name is compared case-insensitively with the stored resolved
        // name, without resolving aliases.
        if (pending == null || pending.expiresAt() < System.currentTimeMillis()
                || !pending.world().equalsIgnoreCase(worldName)) {
            pendingDeletes.remove(requester);
            return false;
        }
        pendingDeletes.remove(requester);
        return true;
    }

    CompletableFuture<Path> deleteWorldAsync(String nameOrAlias) {
        assertPrimaryThread();

        String name = registry.resolveConfiguredName(nameOrAlias);
        validateWorldName(name);
        if (registry.isProtectedDefaultWorldName(name)) {
            throw failure("world-manager.protected-world", "world", name);
        }
        ensureNotDeleting(name);

        World loaded = registry.findLoadedIgnoreCase(name);
        // A loaded world is saved and unloaded first, and a failing unload throws before the name
        // is marked as deleting.
        if (loaded != null) unload(loaded, true);
        if (!files.folderExists(name)) {
            throw failure("world-manager.folder-missing", "world", name);
        }

        String key = name.toLowerCase(Locale.ROOT);
        // The name is marked only after every synchronous check has passed, so an early failure
        // leaves no stale mark.
        deletingWorlds.add(key);
        CompletableFuture<Path> result = new CompletableFuture<>();

        files.deleteWorldFolderAsync(name, settings.backupBeforeDelete())
                .whenComplete((backup, throwable) ->
                        Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        if (throwable != null) {
                            // Completion wrappers are peeled off so callers receive the underlying
                            // cause.
                            result.completeExceptionally(
                                    unwrapCompletion(throwable));
                            return;
                        }
                        // Unregister only after the folder has been deleted.
                        registry.remove(name);
                        refreshImportableFolderCache();
                        result.complete(backup);
                    } catch (RuntimeException exception) {
                        result.completeExceptionally(exception);
                    } finally {
                        // The finally block releases the name on success, on a file failure and on
                        // a registry failure alike.
                        deletingWorlds.remove(key);
                    }
                }));
        return result;
    }

    void refreshImportableFolderCache() {
        assertPrimaryThread();
        // Names of loaded and registered worlds are lower-cased to match the scan, which
        // lower-cases each folder name before the lookup.
        Set<String> unavailable = new HashSet<>();

        for (World world : Bukkit.getWorlds())
            unavailable.add(world.getName().toLowerCase(Locale.ROOT));
        for (String configured : registry.configuredWorldNames())
            unavailable.add(configured.toLowerCase(Locale.ROOT));

        files.refreshImportableFolders(unavailable);
    }

    private World loadRegistered(String name) {
        if (!files.isImportableWorldFolder(name)) {
            throw failure("world-manager.folder-not-world", "world", name);
        }

        // Use the environment stored for this world.
        World world = Bukkit.createWorld(new WorldCreator(name)
                .environment(registry.storedEnvironment(name)));
        if (world == null) {
            throw failure("world-manager.load-failed", "world", name);
        }

        worldSettings.applyStoredSettings(world);
        return world;
    }

    private void ensureNotDeleting(String worldName) {
        if (deletingWorlds.contains(worldName.toLowerCase(Locale.ROOT))) {
            throw failure("world-manager.delete-in-progress", "world", worldName);
        }
    }

    /**
     * Follows causes only while the current throwable is a CompletionException or
     * ExecutionException that has a cause. For example, CompletionException wrapping
     * ExecutionException wrapping IOException yields the IOException.
     */
    private static Throwable unwrapCompletion(Throwable throwable) {
        Throwable current = throwable;
        while ((current instanceof CompletionException
                || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private static void validateWorldName(String name) {
        if (!WorldManagerService.isValidWorldName(name)) {
            throw failure("world-manager.invalid-name", "world",
                    String.valueOf(name));
        }
    }

    private static void assertPrimaryThread() {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("World lifecycle operations must run "
                    + "on the Bukkit main thread.");
        }
    }

    /**
     * Builds an exception from a message key and a single placeholder value, for example key
     * world-manager.invalid-name with world mapped to the offending name.
     */
    private static WorldManagerException failure(
            String key,
            String placeholder,
            Object value
    ) {
        return new WorldManagerException(key, Map.of(placeholder, value));
    }

    /**
     * expiresAt is in epoch milliseconds, as compared with System.currentTimeMillis.
     */
    private record PendingDelete(String world, long expiresAt) {}
}
