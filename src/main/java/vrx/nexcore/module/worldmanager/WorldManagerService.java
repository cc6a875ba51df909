package vrx.nexcore.module.worldmanager;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.config.ConfigService;

/**
 * World lifecycle, alias and per-world settings service.
 */
public final class WorldManagerService {
    private final ConfigService configs;
    private final WorldRuleService rules;
    private final WorldFileService files;
    private final WorldRegistryService registry;
    private final WorldSettingsService worldSettings;
    private final WorldTeleportService teleports;
    // Create/import/load/unload/delete orchestration.
    private final WorldLifecycleService lifecycle;
    private WorldManagerSettings settings;

    /**
     * Creates world manager storage, registry and lifecycle helpers.
     *
     * @param plugin owner plugin
     * @param configs world and module settings accessor
     */
    public WorldManagerService(JavaPlugin plugin, ConfigService configs) {
        this.configs = configs;
        this.rules = new WorldRuleService(plugin, configs);
        this.files = new WorldFileService(plugin);
        this.registry = new WorldRegistryService(configs, rules);
        this.worldSettings = new WorldSettingsService(registry, rules);
        this.teleports = new WorldTeleportService(registry);
        this.settings = WorldManagerSettings.load(configs);
        // Create/import/load/unload/delete orchestration.
        this.lifecycle = new WorldLifecycleService(plugin, registry, worldSettings, teleports, files, settings);
    }

    /**
     * Reloads world manager settings and reapplies stored rules to loaded worlds.
     */
    public void reload() {
        assertPrimaryThread();
        this.settings = WorldManagerSettings.load(configs);
        lifecycle.reload(settings);
        rules.shutdown();
        for (World world : Bukkit.getWorlds()) worldSettings.applyStoredSettings(world);
    }

    /**
     * Loads worlds configured for automatic startup.
     */
    public void loadConfiguredWorldsOnStartup() {
        lifecycle.loadConfiguredWorldsOnStartup();
    }

    /**
     * Shuts world-manager services down during plugin shutdown.
     */
    public void shutdown() {
        assertPrimaryThread();
        lifecycle.shutdown();
        worldSettings.shutdown();
    }

    // Registry and alias helpers.

    /**
     * Returns detailed world information for loaded and configured worlds.
     *
     * @return world info rows sorted by world name
     */
    public List<WorldInfo> worldInfos() {
        return registry.worldInfos();
    }

    /**
     * Resolves a loaded world by canonical world name or alias.
     *
     * @param nameOrAlias world name or alias
     * @return loaded world when present
     */
    public Optional<World> resolveLoaded(String nameOrAlias) {
        return registry.resolveLoaded(nameOrAlias);
    }

    /**
     * Resolves an input token to a configured canonical world name when possible.
     *
     * @param nameOrAlias world name or alias
     * @return configured world name or the input when no match exists
     */
    public String resolveConfiguredName(String nameOrAlias) {
        return registry.resolveConfiguredName(nameOrAlias);
    }

    /**
     * Checks whether a world token belongs to the configured registry.
     *
     * @param nameOrAlias world name or alias
     * @return true when the world is configured
     */
    public boolean isConfigured(String nameOrAlias) {
        return registry.isConfigured(nameOrAlias);
    }

    // Lifecycle facade.

    /**
     * Creates and registers a new world.
     *
     * @param rawName raw folder/world name
     * @param environment target Bukkit environment
     * @param alias optional unique admin-facing alias
     * @return created world
     */
    public World create(String rawName, World.Environment environment, String alias) {
        return lifecycle.create(rawName, environment, alias);
    }

    /**
     * Imports an existing world folder and registers it.
     *
     * @param rawFolderName existing world folder name
     * @param environment logical environment for stored configuration
     * @param alias optional unique admin-facing alias
     * @return loaded world
     */
    public World importWorld(String rawFolderName, World.Environment environment, String alias) {
        return lifecycle.importWorld(rawFolderName, environment, alias);
    }

    /**
     * Loads a configured world by canonical name or alias.
     *
     * @param nameOrAlias world name or alias
     * @return loaded world
     */
    public World load(String nameOrAlias) {
        return lifecycle.load(nameOrAlias);
    }

    /**
     * Unloads a world with optional save.
     *
     * @param world world to unload
     * @param save whether to save before unloading
     */
    public void unload(World world, boolean save) {
        lifecycle.unload(world, save);
    }

    /**
     * Deletes a world asynchronously.
     *
     * @param nameOrAlias world name or alias
     * @return future that completes with the resulting path
     */
    public CompletableFuture<Path> deleteWorldAsync(String nameOrAlias) {
        return lifecycle.deleteWorldAsync(nameOrAlias);
    }

    // Delete confirmation facade.

    /**
     * Records a delete request for one admin and world token.
     *
     * @param admin command sender requesting deletion
     * @param nameOrAlias world name, alias or token
     */
    public void requestDelete(UUID admin, String nameOrAlias) {
        lifecycle.requestDelete(admin, nameOrAlias);
    }

    /**
     * Checks whether a delete request is confirmed.
     *
     * @param admin command sender confirming deletion
     * @param nameOrAlias world name, alias or token
     * @return true when the deletion is confirmed
     */
    public boolean isDeleteConfirmed(UUID admin, String nameOrAlias) {
        return lifecycle.isDeleteConfirmed(admin, nameOrAlias);
    }

    // Spawn and teleport helpers.

    /**
     * Moves a loaded world's spawn location to the given location.
     *
     * @param world world whose spawn should change
     * @param location location to store as spawn
     */
    public void moveWorldSpawn(World world, Location location) {
        teleports.moveWorldSpawn(world, location);
    }

    /**
     * Teleports a player to a world.
     *
     * @param player player to teleport
     * @param world target world
     */
    public void teleport(Player player, World world) {
        teleports.teleport(player, world);
    }

    // Per-world setting mutations.

    /**
     * Sets or clears a world alias and persists it to module configuration.
     *
     * @param world loaded world to update
     * @param alias alias to set, or blank to clear
     */
    public void setAlias(World world, String alias) {
        worldSettings.setAlias(world, alias);
    }

    /**
     * Sets and persists PvP for a world.
     *
     * @param world world to update
     * @param pvp pvp state
     */
    public void setPvp(World world, boolean pvp) {
        worldSettings.setPvp(world, pvp);
    }

    /**
     * Sets and persists weather lock or unlock state.
     *
     * @param world world to update
     * @param mode weather mode
     */
    public void setWeather(World world, ManagedWorldSettings.WeatherMode mode) {
        worldSettings.setWeather(world, mode);
    }

    /**
     * Sets or clears the stored fixed world time.
     *
     * @param world world to update
     * @param ticks fixed time in ticks, or null to unlock
     */
    public void setTimeLock(World world, Long ticks) {
        worldSettings.setTimeLock(world, ticks);
    }

    /**
     * Enables or disables mob spawning and persists the state.
     *
     * @param world world to update
     * @param enabled whether mobs may spawn
     */
    public void setMobSpawning(World world, boolean enabled) {
        worldSettings.setMobSpawning(world, enabled);
    }

    /**
     * Sets and persists world difficulty.
     *
     * @param world world to update
     * @param difficulty target difficulty
     */
    public void setDifficulty(World world, Difficulty difficulty) {
        worldSettings.setDifficulty(world, difficulty);
    }

    /**
     * Reapplies configured world rules to a loaded world.
     *
     * @param world world to update
     */
    public void applyStoredSettings(World world) {
        worldSettings.applyStoredSettings(world);
    }

    /**
     * Handles a world being unloaded.
     *
     * @param world unloading world
     */
    public void onWorldUnload(World world) {
        worldSettings.onWorldUnload(world);
    }

    // Token helpers used by commands and tab completion.

    /**
     * Returns the configured alias for a world, if any.
     *
     * @param worldName canonical world name
     * @return alias or blank
     */
    public String alias(String worldName) {
        return registry.alias(worldName);
    }

    /**
     * Returns all configured world names from the module file.
     *
     * @return configured world names
     */
    public List<String> configuredWorldNames() {
        return registry.configuredWorldNames();
    }

    /**
     * Returns world folders that can be imported.
     */
    public List<String> importableWorldFolders() {
        return files.importableWorldFolders();
    }

    /**
     * Returns configured world names and aliases for command completion.
     *
     * @param onlyUnloaded whether loaded configured worlds should be omitted
     * @return completion tokens
     */
    public List<String> configuredTokens(boolean onlyUnloaded) {
        return registry.configuredTokens(onlyUnloaded);
    }

    /**
     * Returns loaded world names and aliases for command completion.
     *
     * @param excludeDefaultWorlds whether protected default worlds should be omitted
     * @return completion tokens
     */
    public List<String> loadedTokens(boolean excludeDefaultWorlds) {
        return registry.loadedTokens(excludeDefaultWorlds);
    }

    public List<String> deletableTokens() {
        return registry.deletableTokens();
    }

    public void refreshImportableFolderCache() {
        lifecycle.refreshImportableFolderCache();
    }

    /**
     * Immutable world info row.
     */
    public record WorldInfo(String name, String alias, World.Environment environment, Difficulty difficulty,
                            int players, boolean loaded, boolean managed) {
    }

    static boolean isValidWorldName(String raw) {
        return raw != null && raw.matches("[A-Za-z0-9_-]{1,64}") && !raw.equals(".") && !raw.equals("..");
    }

    private static void assertPrimaryThread() {
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("World operations must run on the Bukkit main thread.");
    }
}
