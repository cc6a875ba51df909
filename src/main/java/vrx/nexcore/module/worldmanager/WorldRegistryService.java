/*
 * Keeps the managed worlds as child keys under one section of the modules config and matches them
 * against the worlds the server has loaded. Names and aliases are compared ignoring case, and
 * resolveConfiguredName turns an alias or name into the key as spelled in config before lookups.
 * Writes go through the config service's save calls, while per-world rules are read and applied by
 * the rule service. Many methods first check that they run on the server main thread and throw
 * otherwise.
 */
package vrx.nexcore.module.worldmanager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.World;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;

final class WorldRegistryService {
    private static final String WORLDS_PATH = "modules.world-manager.worlds";
    private final ConfigService configs;
    private final WorldRuleService rules;

    WorldRegistryService(ConfigService configs, WorldRuleService rules) { this.configs = configs; this.rules = rules; }

    /**
     * Builds one entry per configured world, taking live data when a loaded world matches ignoring
     * case, and otherwise stored config with zero players and not loaded. It then adds loaded
     * worlds that have no config entry. Keys are lower-cased, so "World" and "world" merge, and
     * configured entries win because putIfAbsent never replaces them. The result is sorted by name
     * ignoring case.
     */
    List<WorldManagerService.WorldInfo> worldInfos() {
        assertPrimaryThread();
        Map<String, WorldManagerService.WorldInfo> result = new LinkedHashMap<>();
        for (String configuredName : configuredWorldNames()) {
            World loaded = findLoadedIgnoreCase(configuredName);
            result.put(configuredName.toLowerCase(Locale.ROOT), loaded != null
                    ? infoForLoaded(loaded, true)
                    : new WorldManagerService.WorldInfo(configuredName, alias(configuredName), storedEnvironment(configuredName),
                    parseDifficulty(configs.view(ConfigFile.MODULES).getString(worldPath(configuredName) + ".difficulty", "NORMAL")), 0, false, true));
        }
        for (World world : Bukkit.getWorlds()) result.putIfAbsent(world.getName().toLowerCase(Locale.ROOT), infoForLoaded(world, false));
        return result.values().stream().sorted(Comparator.comparing(WorldManagerService.WorldInfo::name, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /**
     * Tries the configured world that an alias points to first, then the raw input as a world
     * name. For example, alias "spawn" on configured "lobby" finds the loaded "lobby" world.
     */
    Optional<World> resolveLoaded(String nameOrAlias) {
        assertPrimaryThread();
        String configured = resolveConfiguredName(nameOrAlias);
        World world = findLoadedIgnoreCase(configured);
        return world != null ? Optional.of(world) : Optional.ofNullable(findLoadedIgnoreCase(nameOrAlias));
    }

    /**
     * Returns an empty string for null or blank input. Returns the key as spelled in config when
     * the input equals a key or a non-blank alias ignoring case, and the input unchanged when
     * nothing matches. Keys are checked in sorted order, so the first match wins.
     */
    String resolveConfiguredName(String nameOrAlias) {
        if (nameOrAlias == null || nameOrAlias.isBlank()) return "";
        for (String configuredName : configuredWorldNames()) {
            if (configuredName.equalsIgnoreCase(nameOrAlias)) return configuredName;
            String alias = alias(configuredName);
            if (!alias.isBlank() && alias.equalsIgnoreCase(nameOrAlias)) return configuredName;
        }
        return nameOrAlias;
    }

    /**
     * True only when the input, after alias resolution, equals a configured key ignoring case.
     */
    boolean isConfigured(String nameOrAlias) {
        String resolved = resolveConfiguredName(nameOrAlias);
        return configuredWorldNames().stream().anyMatch(name -> name.equalsIgnoreCase(resolved));
    }

    /**
     * Registers an unknown world with its current settings and no alias; a world that is already
     * configured is left untouched.
     */
    void ensureRegistered(World world) {
        assertPrimaryThread();
        if (!isConfigured(world.getName())) saveDefaults(world, "");
    }

    /**
     * Snapshots the world's current environment, PvP, weather, time lock, mob spawning and
     * difficulty into its config section in one save. The alias is validated first, so an invalid
     * or taken alias throws before anything is written, and a null alias is treated as empty,
     * meaning no alias.
     */
    void saveDefaults(World world, String requestedAlias) {
        assertPrimaryThread();
        String alias = requestedAlias == null ? "" : requestedAlias.trim();
        validateAlias(alias, world.getName());
        String base = worldPath(world.getName()) + ".";
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(base + "alias", alias);
        values.put(base + "environment", world.getEnvironment().name());
        values.put(base + "pvp", world.getPVP());
        values.put(base + "weather", rules.currentWeatherSetting(world));
        values.put(base + "time-lock", rules.currentTimeLockSetting(world));
        values.put(base + "mob-spawning", rules.currentMobSpawning(world));
        values.put(base + "difficulty", world.getDifficulty().name());
        configs.setAllAndSave(ConfigFile.MODULES, values);
    }

    /**
     * Registration comes first so the world's section exists before its alias key is written. An
     * empty or null alias stores an empty string, which the lookups treat as no alias.
     */
    void setAlias(World world, String alias) {
        assertPrimaryThread();
        ensureRegistered(world);
        String clean = alias == null ? "" : alias.trim();
        validateAlias(clean, world.getName());
        configs.setAndSave(ConfigFile.MODULES, worldPath(world.getName()) + ".alias", clean);
    }

    /**
     * Setting the whole section to null drops the world's entry, alias included; the name is used
     * as given to build the path, with no case matching.
     */
    void remove(String worldName) { configs.setAndSave(ConfigFile.MODULES, worldPath(worldName), null); }

    /**
     * Stored rules are applied only when a configured key matches the world name ignoring case,
     * and the rule service receives the key as spelled in config.
     */
    void applyStoredSettings(World world) {
        assertPrimaryThread();
        String configuredName = configuredWorldNames().stream().filter(name -> name.equalsIgnoreCase(world.getName())).findFirst().orElse(null);
        if (configuredName != null) rules.applyStoredSettings(world, configuredName);
    }

    String alias(String worldName) { return configs.view(ConfigFile.MODULES).getString(worldPath(worldName) + ".alias", ""); }

    /**
     * Returns a new list sorted ignoring case, so callers may change it.
     */
    List<String> configuredWorldNames() {
        List<String> result = new ArrayList<>(configs.view(ConfigFile.MODULES).getSectionKeys(WORLDS_PATH));
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    /**
     * Collects configured names and their aliases for completion; with onlyUnloaded, worlds that
     * are currently loaded are skipped.
     */
    List<String> configuredTokens(boolean onlyUnloaded) {
        assertPrimaryThread();
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String configuredName : configuredWorldNames()) {
            if (onlyUnloaded && findLoadedIgnoreCase(configuredName) != null) continue;
            values.add(configuredName);
            String alias = alias(configuredName);
            if (!alias.isBlank()) values.add(alias);
        }
        return values.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    /**
     * Lists loaded world names plus their aliases; excludeDefaults drops the main world and its
     * nether and end worlds.
     */
    List<String> loadedTokens(boolean excludeDefaults) {
        assertPrimaryThread();
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (World world : Bukkit.getWorlds()) {
            if (excludeDefaults && isProtectedDefaultWorld(world)) continue;
            values.add(world.getName());
            String alias = alias(world.getName());
            if (!alias.isBlank()) values.add(alias);
        }
        return values.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    /**
     * Offers every configured world except the protected default ones, whether it is loaded or
     * not.
     */
    List<String> deletableTokens() {
        assertPrimaryThread();
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String configuredName : configuredWorldNames()) {
            if (isProtectedDefaultWorldName(configuredName)) continue;
            values.add(configuredName);
            String alias = alias(configuredName);
            if (!alias.isBlank()) values.add(alias);
        }
        return values.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    /**
     * A blank alias means no alias and is always accepted. Otherwise it must be 1 to 32 letters,
     * digits, underscores or hyphens. It must not equal, ignoring case, another configured world's
     * key or alias, or a loaded world's name. exceptWorld skips the world being edited so it may
     * keep its own name or alias, e.g. "Lobby" is rejected for world "arena" when "lobby" is
     * configured.
     */
    void validateAlias(String alias, String exceptWorld) {
        String clean = alias == null ? "" : alias.trim();
        if (clean.isBlank()) return;
        if (!clean.matches("[A-Za-z0-9_-]{1,32}")) throw failure("world-manager.invalid-alias", "alias", clean);
        for (String configuredName : configuredWorldNames()) {
            if (exceptWorld != null && configuredName.equalsIgnoreCase(exceptWorld)) continue;
            if (configuredName.equalsIgnoreCase(clean) || clean.equalsIgnoreCase(alias(configuredName))) throw failure("world-manager.alias-in-use", Map.of("alias", clean, "world", configuredName));
        }
        World loaded = findLoadedIgnoreCase(clean);
        if (loaded != null && (exceptWorld == null || !loaded.getName().equalsIgnoreCase(exceptWorld))) throw failure("world-manager.alias-in-use", Map.of("alias", clean, "world", loaded.getName()));
    }

    /**
     * Missing or unknown environment text falls back to NORMAL instead of failing.
     */
    World.Environment storedEnvironment(String worldName) {
        String raw = configs.view(ConfigFile.MODULES).getString(worldPath(worldName) + ".environment", "NORMAL");
        try { return World.Environment.valueOf(raw.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return World.Environment.NORMAL; }
    }

    /**
     * Tries the exact lookup first and only then scans loaded worlds ignoring case; returns null
     * for null, blank or unmatched input.
     */
    World findLoadedIgnoreCase(String nameOrAlias) {
        if (nameOrAlias == null || nameOrAlias.isBlank()) return null;
        World direct = Bukkit.getWorld(nameOrAlias);
        if (direct != null) return direct;
        for (World world : Bukkit.getWorlds()) if (world.getName().equalsIgnoreCase(nameOrAlias)) return world;
        return null;
    }

    boolean isProtectedDefaultWorld(World world) { return isProtectedDefaultWorldName(world.getName()); }

    /**
     * The first loaded world counts as the main world. It and the names formed by adding "_nether"
     * or "_the_end" are protected, e.g. "world", "world_nether" and "world_the_end". With no
     * loaded worlds, nothing is protected.
     */
    boolean isProtectedDefaultWorldName(String worldName) {
        List<World> worlds = Bukkit.getWorlds();
        if (worlds.isEmpty()) return false;
        String main = worlds.getFirst().getName();
        return worldName.equalsIgnoreCase(main)
                || worldName.equalsIgnoreCase(main + "_nether")
                || worldName.equalsIgnoreCase(main + "_the_end");
    }

    /**
     * For example, "lobby" becomes "modules.world-manager.worlds.lobby".
     */
    static String worldPath(String worldName) { return WORLDS_PATH + "." + worldName; }

    /**
     * The player count comes from the live world. The alias is read only for configured worlds,
     * through the configured spelling of the name.
     */
    private WorldManagerService.WorldInfo infoForLoaded(World world, boolean configured) {
        return new WorldManagerService.WorldInfo(world.getName(), configured ? alias(resolveConfiguredName(world.getName())) : "",
                world.getEnvironment(), world.getDifficulty(), world.getPlayers().size(), true, configured);
    }

    /**
     * As with storedEnvironment, invalid text falls back to NORMAL difficulty.
     */
    private static Difficulty parseDifficulty(String raw) {
        try { return Difficulty.valueOf(raw.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) { return Difficulty.NORMAL; }
    }

    /**
     * Calls from any thread but the server main thread throw IllegalStateException before they
     * touch worlds or config.
     */
    private static void assertPrimaryThread() {
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("World registry operations must run on the Bukkit main thread.");
    }

    /**
     * Wraps a message key and one placeholder, such as the rejected alias, into the module's
     * exception.
     */
    private static WorldManagerException failure(String key, String placeholder, Object value) { return new WorldManagerException(key, Map.of(placeholder, value)); }

    private static WorldManagerException failure(String key, Map<String, ?> placeholders) { return new WorldManagerException(key, placeholders); }
}
