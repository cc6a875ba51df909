/*
 * Keeps, per player, the last position before a teleport and the last death position, and answers
 * where a back command should lead. Locations are cloned on the way in and out, so held copies are
 * never shared with callers.
 */
package vrx.nexcore.module.teleportation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

public final class TeleportHistoryService {
    private final Map<UUID, Location> previous = new HashMap<>();
    private final Map<UUID, Location> deaths = new HashMap<>();

    public void rememberPrevious(UUID playerId, Location location) {
        if (location != null) {
            previous.put(playerId, location.clone());
        }
    }

    public void rememberDeath(UUID playerId, Location location) {
        if (location != null) {
            deaths.put(playerId, location.clone());
        }
    }

    public Location getBackLocation(UUID playerId) {
        // A death location is used up on the first lookup, so the next call falls back to the
        // previous location, which is kept.
        Location death = deaths.remove(playerId);
        return death != null ? death.clone() : clone(previous.get(playerId));
    }

    public void remove(UUID playerId) {
        previous.remove(playerId);
        deaths.remove(playerId);
    }

    public void clear() {
        previous.clear();
        deaths.clear();
    }

    private Location clone(Location location) {
        return location == null ? null : location.clone();
    }
}
