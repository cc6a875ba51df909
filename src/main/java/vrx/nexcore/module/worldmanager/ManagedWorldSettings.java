package vrx.nexcore.module.worldmanager;

import org.bukkit.Difficulty;
import org.bukkit.World;

/**
 * World rules that World Manager may reapply to its own worlds.
 */
public record ManagedWorldSettings(
        String alias,
        boolean pvp,
        WeatherMode weather,
        // null = normal day/night cycle; non-null freezes Bukkit world time.
        Long lockedTime,
        boolean mobSpawning,
        Difficulty difficulty,
        World.Environment environment
) {
    /**
     * Desired precipitation policy.
     */
    public enum WeatherMode {
        CYCLE,
        CLEAR,
        RAIN,
        THUNDER
    }
}
