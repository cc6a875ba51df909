/*
 * Immutable copy of a player's live world, position and status, taken on the main thread; after
 * quit, online is false while the other captured values remain, and capturedAt is the
 * epoch-millisecond capture time.
 */
package vrx.nexcore.placeholder.papi;

import java.util.UUID;

import org.bukkit.GameMode;

public record RuntimePlayerSnapshot(
        UUID uuid,
        boolean online,
        String world,
        String worldAlias,
        boolean worldPvp,
        String worldDifficulty,
        long worldTime,
        String worldWeather,
        double x,
        double y,
        double z,
        int ping,
        GameMode gameMode,
        double health,
        int food,
        int level,
        String displayName,
        boolean flying,
        boolean allowFlight,
        boolean adminPanelAccess,
        long capturedAt
) {
}
