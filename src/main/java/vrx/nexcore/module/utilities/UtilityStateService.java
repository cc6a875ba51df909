package vrx.nexcore.module.utilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Tracks reversible utility state for god mode, flight and player speeds.
 */
public final class UtilityStateService {
    private final Set<UUID> godPlayers = new HashSet<>();
    private final Map<UUID, Boolean> previousAllowFlight = new HashMap<>();
    private final Map<UUID, Float> previousWalkSpeed = new HashMap<>();
    private final Map<UUID, Float> previousFlySpeed = new HashMap<>();

    /**
     * Toggles command-based god mode for one player.
     *
     * @param player target player
     * @return new enabled state
     */
    public boolean toggleGod(Player player) {
        UUID id = player.getUniqueId();
        // add returns false when the id is already present, so a second call removes it and
        // reports god mode as disabled.
        if (!godPlayers.add(id)) {
            godPlayers.remove(id);
            return false;
        }
        return true;
    }

    /**
     * Returns whether command-based god mode is enabled.
     *
     * @param player target player
     * @return enabled state
     */
    public boolean isGod(Player player) {
        return godPlayers.contains(player.getUniqueId());
    }

    /**
     * Toggles flight and remembers the previous allowance exactly once.
     *
     * @param player target player
     * @return new flight-allowed state
     */
    public boolean toggleFlight(Player player) {
        UUID id = player.getUniqueId();
        // A key in previousAllowFlight marks flight as enabled by this toggle; its value is the
        // allowance the player had before.
        if (previousAllowFlight.containsKey(id)) {
            boolean previous = previousAllowFlight.remove(id);
            // Flying is stopped before the old allowance is restored, so restoring false does not
            // leave the player mid-air.
            player.setFlying(false);
            player.setAllowFlight(previous);
            return false;
        }
        previousAllowFlight.put(id, player.getAllowFlight());
        player.setAllowFlight(true);
        return true;
    }

    /**
     * Remembers the player's current speeds the first time they are changed.
     *
     * @param player target player
     */
    public void rememberSpeed(Player player) {
        UUID id = player.getUniqueId();
        // putIfAbsent keeps the first value across repeated changes. A walk speed of 0.2 raised to
        // 0.5 and then 0.8 still resets to 0.2.
        previousWalkSpeed.putIfAbsent(id, player.getWalkSpeed());
        previousFlySpeed.putIfAbsent(id, player.getFlySpeed());
    }

    /**
     * Resets one player's speed to its remembered or vanilla default.
     *
     * @param player target player
     * @param mode speed category
     */
    public void resetSpeed(Player player, SpeedMode mode) {
        UUID id = player.getUniqueId();
        if (mode == SpeedMode.WALK) {
            // The entry is removed so the next rememberSpeed captures the speed as it is then.
            Float previous = previousWalkSpeed.remove(id);
            // Without a remembered value this falls back to 0.2 walk or 0.1 fly, the vanilla
            // defaults.
            player.setWalkSpeed(previous == null ? 0.2F : previous);
        } else {
            Float previous = previousFlySpeed.remove(id);
            player.setFlySpeed(previous == null ? 0.1F : previous);
        }
    }

    /**
     * Removes all cached state for a player without changing online state.
     *
     * @param player target player
     */
    public void forget(Player player) {
        UUID id = player.getUniqueId();
        godPlayers.remove(id);
        previousAllowFlight.remove(id);
        previousWalkSpeed.remove(id);
        previousFlySpeed.remove(id);
    }

    /**
     * Restores all tracked reversible state.
     */
    public void restoreAll() {
        for (Map.Entry<UUID, Boolean> entry : Map.copyOf(previousAllowFlight).entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            // Offline players are skipped, and their remembered values are still dropped by the
            // clears below.
            if (player != null) {
                player.setFlying(false);
                player.setAllowFlight(entry.getValue());
            }
        }

        for (Map.Entry<UUID, Float> entry : Map.copyOf(previousWalkSpeed).entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) {
                player.setWalkSpeed(entry.getValue());
            }
        }

        for (Map.Entry<UUID, Float> entry : Map.copyOf(previousFlySpeed).entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) {
                player.setFlySpeed(entry.getValue());
            }
        }

        godPlayers.clear();
        previousAllowFlight.clear();
        previousWalkSpeed.clear();
        previousFlySpeed.clear();
    }

    public enum SpeedMode {
        WALK,
        FLY
    }
}
