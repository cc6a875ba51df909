/*
 * Front door for world setting changes. Each rule setter first calls registry.ensureRegistered and
 * then hands the change to WorldRuleService, which updates the world and saves the key. Stored
 * settings and aliases go to the registry alone, and unload and shutdown go to the rule service
 * alone.
 */
package vrx.nexcore.module.worldmanager;

import org.bukkit.Difficulty;
import org.bukkit.World;

/** Delegates world settings changes to the registry and rule services. */
final class WorldSettingsService {
    private final WorldRegistryService registry;
    private final WorldRuleService rules;

    WorldSettingsService(WorldRegistryService registry, WorldRuleService rules) {
        this.registry = registry;
        this.rules = rules;
    }

    /**
     * Routed through the registry rather than WorldRuleService, and only the world is passed in.
     */
    void applyStoredSettings(World world) { registry.applyStoredSettings(world); }

    void setAlias(World world, String alias) {
        // Unlike the rule setters, this does not call ensureRegistered here.
        registry.setAlias(world, alias);
    }

    void setPvp(World world, boolean enabled) {
        // The registry call comes before the rule change, so the registry step runs even if the
        // rule service then throws off the main thread.
        registry.ensureRegistered(world);
        rules.setPvp(world, enabled);
    }

    void setWeather(World world, ManagedWorldSettings.WeatherMode weather) {
        registry.ensureRegistered(world);
        rules.setWeather(world, weather);
    }

    void setTimeLock(World world, Long ticks) {
        registry.ensureRegistered(world);
        rules.setTimeLock(world, ticks);
    }

    void setMobSpawning(World world, boolean enabled) {
        registry.ensureRegistered(world);
        rules.setMobSpawning(world, enabled);
    }

    void setDifficulty(World world, Difficulty difficulty) {
        registry.ensureRegistered(world);
        rules.setDifficulty(world, difficulty);
    }

    void onWorldUnload(World world) { rules.onWorldUnload(world); }

    void shutdown() { rules.shutdown(); }
}
