/*
 * Applies per-world PvP, difficulty, mob spawning, weather and time-lock settings to live worlds
 * and saves each change under modules.world-manager.worlds.<name> in the modules config. Setters
 * change the world and save the key, while applyStoredSettings reads the saved keys back onto a
 * world. A time lock uses the daylight-cycle game rule when GameRuleCompat can set it. Otherwise
 * the world's UUID joins fallbackTimeLocks and one shared repeating task resets that world's time
 * from the stored value. The public mutating methods and the task throw unless run on the server
 * main thread.
 */
package vrx.nexcore.module.worldmanager;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;
import vrx.nexcore.platform.GameRuleCompat;

final class WorldRuleService {
    private static final String WORLDS_PATH = "modules.world-manager.worlds";

    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final GameRuleCompat gameRules;
    /**
     * Worlds whose lock could not be held by the game rule and must be pinned by fallbackTimeTask;
     * once it is empty the task is cancelled.
     */
    private final Set<UUID> fallbackTimeLocks = new HashSet<>();
    /**
     * Null whenever no fallback task is running, so ensureFallbackTimeTask can tell when to start
     * one.
     */
    private BukkitTask fallbackTimeTask;

    WorldRuleService(JavaPlugin plugin, ConfigService configs) {
        this.plugin = plugin;
        this.configs = configs;
        this.gameRules = new GameRuleCompat(plugin);
    }

    /**
     * Keys are read under configuredName, not world.getName(). Missing keys keep the world's
     * current PvP and difficulty, turn mob spawning on, set weather to CYCLE and leave time
     * unlocked.
     */
    void applyStoredSettings(World world, String configuredName) {
        assertPrimaryThread();
        String base = worldPath(configuredName);
        ConfigView modules = configs.view(ConfigFile.MODULES);
        world.setPVP(modules.getBoolean(base + ".pvp", world.getPVP()));
        // An unrecognised name such as "extreme" falls back to NORMAL in parseDifficulty.
        world.setDifficulty(parseDifficulty(modules.getString(base + ".difficulty", world.getDifficulty().name())));
        gameRules.set(world, GameRuleCompat.MOB_SPAWNING, modules.getBoolean(base + ".mob-spawning", true));
        setWeatherRuntime(world, parseWeather(modules.getString(base + ".weather", "CYCLE")));
        applyTimeRule(world, storedTimeLock(configuredName));
    }

    void setPvp(World world, boolean enabled) {
        assertPrimaryThread();
        world.setPVP(enabled);
        configs.setAndSave(ConfigFile.MODULES, worldPath(world.getName()) + ".pvp", enabled);
    }

    void setWeather(World world, ManagedWorldSettings.WeatherMode mode) {
        assertPrimaryThread();
        setWeatherRuntime(world, mode);
        configs.setAndSave(ConfigFile.MODULES, worldPath(world.getName()) + ".weather", mode.name());
    }

    void setTimeLock(World world, Long ticks) {
        assertPrimaryThread();
        // Null means unlock; a value such as 30000 is stored and applied as 6000.
        Long normalized = ticks == null ? null : normalizeTime(ticks);
        // Saved before applyTimeRule because the fallback task re-reads the lock from config on
        // each run; an unsaved lock would make it drop the world or pin the old time.
        configs.setAndSave(ConfigFile.MODULES, worldPath(world.getName()) + ".time-lock",
                normalized == null ? "none" : Long.toString(normalized));
        applyTimeRule(world, normalized);
    }

    void setMobSpawning(World world, boolean enabled) {
        assertPrimaryThread();
        gameRules.set(world, GameRuleCompat.MOB_SPAWNING, enabled);
        configs.setAndSave(ConfigFile.MODULES, worldPath(world.getName()) + ".mob-spawning", enabled);
    }

    void setDifficulty(World world, Difficulty difficulty) {
        assertPrimaryThread();
        world.setDifficulty(difficulty);
        configs.setAndSave(ConfigFile.MODULES, worldPath(world.getName()) + ".difficulty", difficulty.name());
    }

    /**
     * Reads the live game rule, passing true as GameRuleCompat's fallback value.
     */
    boolean currentMobSpawning(World world) {
        return gameRules.get(world, GameRuleCompat.MOB_SPAWNING, true);
    }

    /**
     * Derived from live world state, not config: an enabled weather cycle reports CYCLE even while
     * raining. Thunder is tested before storm because THUNDER also sets storm, so the reverse
     * order would report it as RAIN.
     */
    String currentWeatherSetting(World world) {
        boolean cycle = gameRules.get(world, GameRuleCompat.WEATHER_CYCLE, true);
        if (cycle) {
            return "CYCLE";
        }
        if (world.isThundering()) {
            return "THUNDER";
        }
        if (world.hasStorm()) {
            return "RAIN";
        }
        return "CLEAR";
    }

    /**
     * Reports "none" while the daylight cycle runs, otherwise the current time in the 0–23999
     * range.
     */
    String currentTimeLockSetting(World world) {
        return gameRules.get(world, GameRuleCompat.DAYLIGHT_CYCLE, true)
                ? "none"
                : Long.toString(normalizeTime(world.getTime()));
    }

    /**
     * Dropping the unloaded world may leave the fallback set empty, in which case the repeating
     * task is stopped.
     */
    void onWorldUnload(World world) {
        assertPrimaryThread();
        fallbackTimeLocks.remove(world.getUID());
        if (fallbackTimeLocks.isEmpty()) {
            cancelFallbackTimeTask();
        }
    }

    void shutdown() {
        assertPrimaryThread();
        fallbackTimeLocks.clear();
        cancelFallbackTimeTask();
    }

    private void setWeatherRuntime(World world, ManagedWorldSettings.WeatherMode mode) {
        // Weather cycling stays enabled only for CYCLE, so fixed modes are not replaced by natural
        // weather changes.
        gameRules.set(world, GameRuleCompat.WEATHER_CYCLE, mode == ManagedWorldSettings.WeatherMode.CYCLE);
        switch (mode) {
            case CLEAR -> {
                world.setStorm(false);
                world.setThundering(false);
                // Zero durations reset the countdowns of the previous weather.
                world.setWeatherDuration(0);
                world.setThunderDuration(0);
            }
            case RAIN -> {
                world.setStorm(true);
                world.setThundering(false);
            }
            case THUNDER -> {
                world.setStorm(true);
                world.setThundering(true);
            }
            // CYCLE keeps whatever weather the world currently has and only re-enables cycling.
            default -> {
            }
        }
    }

    private void applyTimeRule(World world, Long ticks) {
        // Unlocking restores the daylight cycle and releases the world from the fallback task.
        if (ticks == null) {
            gameRules.set(world, GameRuleCompat.DAYLIGHT_CYCLE, true);
            fallbackTimeLocks.remove(world.getUID());
            if (fallbackTimeLocks.isEmpty()) {
                cancelFallbackTimeTask();
            }
            return;
        }

        long normalized = normalizeTime(ticks);
        // Time is set in both branches; the rule or the task only keeps it there.
        world.setTime(normalized);
        // Without the daylight-cycle game rule, a repeating task keeps the time pinned instead.
        if (gameRules.set(world, GameRuleCompat.DAYLIGHT_CYCLE, false)) {
            // The game rule took effect, so this world no longer needs the task.
            fallbackTimeLocks.remove(world.getUID());
            if (fallbackTimeLocks.isEmpty()) {
                cancelFallbackTimeTask();
            }
        } else {
            fallbackTimeLocks.add(world.getUID());
            ensureFallbackTimeTask();
        }
    }

    /**
     * Runs from the repeating task. Each run prunes worlds that are no longer loaded or whose
     * stored lock is gone, resets drifted times, and cancels itself when nothing remains.
     */
    private void tickFallbackTimeLocks() {
        assertPrimaryThread();
        if (fallbackTimeLocks.isEmpty()) {
            cancelFallbackTimeTask();
            return;
        }
        // Iterates over a copy because entries are removed inside the loop.
        for (UUID worldId : List.copyOf(fallbackTimeLocks)) {
            World world = Bukkit.getWorld(worldId);
            if (world == null) {
                fallbackTimeLocks.remove(worldId);
                continue;
            }
            // Looked up by the world's current name, the same key the setters write.
            Long lock = storedTimeLock(world.getName());
            if (lock == null) {
                fallbackTimeLocks.remove(worldId);
                continue;
            }
            if (world.getTime() != lock) {
                world.setTime(lock);
            }
        }
        if (fallbackTimeLocks.isEmpty()) {
            cancelFallbackTimeTask();
        }
    }

    private void ensureFallbackTimeTask() {
        // Keeps at most one running task however many worlds need it.
        if (fallbackTimeTask != null && !fallbackTimeTask.isCancelled()) {
            return;
        }
        // First run after 20 ticks, then every 20 ticks.
        fallbackTimeTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickFallbackTimeLocks, 20L, 20L);
    }

    private void cancelFallbackTimeTask() {
        if (fallbackTimeTask != null && !fallbackTimeTask.isCancelled()) {
            fallbackTimeTask.cancel();
        }
        // Cleared even when already cancelled, so the next ensureFallbackTimeTask starts a fresh
        // task.
        fallbackTimeTask = null;
    }

    /**
     * Accepts blank, "none", "off" or "unlock" as no lock, a tick number, or
     * day/noon/night/midnight, case-insensitive; any other text also yields no lock.
     */
    private Long storedTimeLock(String worldName) {
        String value = configs.view(ConfigFile.MODULES).getString(worldPath(worldName) + ".time-lock", "none").trim();
        if (value.isEmpty() || value.equalsIgnoreCase("none") || value.equalsIgnoreCase("off") || value.equalsIgnoreCase("unlock")) {
            return null;
        }
        try {
            // A number such as "-6000" becomes 18000.
            return normalizeTime(Long.parseLong(value));
        } catch (NumberFormatException ignored) {
            return switch (value.toLowerCase(Locale.ROOT)) {
                case "day" -> 1_000L;
                case "noon" -> 6_000L;
                case "night" -> 13_000L;
                case "midnight" -> 18_000L;
                default -> null;
            };
        }
    }

    private static ManagedWorldSettings.WeatherMode parseWeather(String raw) {
        try {
            return ManagedWorldSettings.WeatherMode.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return ManagedWorldSettings.WeatherMode.CYCLE;
        }
    }

    private static Difficulty parseDifficulty(String raw) {
        try {
            return Difficulty.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return Difficulty.NORMAL;
        }
    }

    private static long normalizeTime(long ticks) {
        // Java's % keeps the sign, so -1000 gives -1000 here and 23000 after the correction; 30000
        // gives 6000.
        long normalized = ticks % 24_000L;
        return normalized < 0L ? normalized + 24_000L : normalized;
    }

    private static String worldPath(String name) {
        // For example "world_nether" gives "modules.world-manager.worlds.world_nether".
        return WORLDS_PATH + "." + name;
    }

    private static void assertPrimaryThread() {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("World rule operations must run on the Bukkit main thread.");
        }
    }
}
