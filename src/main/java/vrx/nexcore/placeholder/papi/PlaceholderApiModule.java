/*
 * Runs the placeholder cache as a module. onEnable builds a PlaceholderCacheService from freshly
 * loaded settings, starts it and hands it to a listener. It then subscribes to every network sync
 * data type, so changes elsewhere drop cached persistent data, and registers the PlaceholderAPI
 * expansion only when that plug-in is present. onReload passes new settings to the existing cache.
 * onDisable undoes enable in reverse order: expansion, then sync registrations, then cache. The
 * cache field is null before enable and after disable, and invalidate and onReload check for that.
 */
package vrx.nexcore.placeholder.papi;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.ModuleManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.network.NetworkPersistentSyncService;
import vrx.nexcore.placeholder.PlaceholderManager;

/** Module "placeholder-api": keeps the placeholder cache and, when PlaceholderAPI is installed, serves it as %nexcore_<id>%. */
public final class PlaceholderApiModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final ModuleManager modules;
    private final PlaceholderManager placeholders;
    private final NetworkPersistentSyncService networkSync;
    /**
     * Handles returned by networkSync.register; they are closed and the list is cleared on
     * disable, so a later enable starts with an empty list.
     */
    private final List<AutoCloseable> syncRegistrations = new ArrayList<>();
    private PlaceholderCacheService cache;
    // Typed Object so this class loads without PlaceholderAPI; holds a NexCoreExpansion while registered.
    private Object expansion;

    public PlaceholderApiModule(JavaPlugin plugin, ConfigService configs, DatabaseManager database, ModuleManager modules,
                                PlaceholderManager placeholders, NetworkPersistentSyncService networkSync) {
        super(plugin, "placeholder-api", "PlaceholderAPI");
        this.plugin = plugin;
        this.configs = Objects.requireNonNull(configs, "configs");
        this.database = Objects.requireNonNull(database, "database");
        this.modules = Objects.requireNonNull(modules, "modules");
        this.placeholders = Objects.requireNonNull(placeholders, "placeholders");
        // networkSync is the one dependency allowed to be null; with null, no cross-server
        // invalidation is subscribed.
        this.networkSync = networkSync;
    }

    @Override
    protected void onEnable() {
        // The cache receives its settings at construction; later changes reach it only through
        // reload.
        cache = new PlaceholderCacheService(plugin, database, modules, configs, placeholders, PlaceholderApiSettings.load(configs));
        cache.start();
        registerListener(new PlaceholderApiListener(cache));
        if (networkSync != null) {
            for (NetworkPersistentSyncService.DataType type : NetworkPersistentSyncService.DataType.values()) {
                syncRegistrations.add(networkSync.register(type, this::invalidate));
            }
        }
        // The plug-in lookup guards registerExpansion, so NexCoreExpansion is only created while
        // PlaceholderAPI is loaded.
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) registerExpansion();
    }

    @Override
    protected void onReload() {
        if (cache != null) cache.reload(PlaceholderApiSettings.load(configs));
    }

    @Override
    protected void onDisable() throws Exception {
        // expansion is set only after register() returned true, so a refused expansion is never
        // unregistered here.
        if (expansion != null) {
            ((NexCoreExpansion) expansion).unregister();
            expansion = null;
        }
        for (AutoCloseable registration : syncRegistrations) registration.close();
        syncRegistrations.clear();
        if (cache != null) {
            cache.stop();
            cache = null;
        }
    }

    private void registerExpansion() {
        NexCoreExpansion created = new NexCoreExpansion(plugin, cache, placeholders);
        if (created.register()) {
            expansion = created;
            plugin.getLogger().info("Registered the PlaceholderAPI expansion %nexcore_<id>%.");
        } else {
            plugin.getLogger().warning("PlaceholderAPI refused the nexcore expansion; %nexcore_<id>% placeholders are not available there.");
        }
    }

    /**
     * Callback for every sync data type. "*" clears all persistent entries, a UUID string clears
     * that player's entries, and any other key is dropped. Copying cache into a local avoids a
     * null between the check and the call if disable runs meanwhile.
     */
    private void invalidate(String key) {
        PlaceholderCacheService current = cache;
        if (current == null) return;
        if ("*".equals(key)) {
            current.invalidateAllPersistent();
            return;
        }
        try {
            current.invalidatePersistent(UUID.fromString(key));
        } catch (IllegalArgumentException ignored) {
            // Keys that are neither "*" nor a UUID are skipped.
        }
    }
}
