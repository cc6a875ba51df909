/*
 * Tracks frozen players as a concurrent set of UUIDs: `toggle` flips a player's membership,
 * `isFrozen` reads it, and `unfreeze`, `clear` and `clearAll` drop entries.
 * `notifyStaffDisconnect` sends a localized message to each online player who has the
 * freeze-notify permission.
 */
package vrx.nexcore.module.moderation;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import vrx.nexcore.service.MessageService;

public final class FreezeService {
    private final Set<UUID> frozen = ConcurrentHashMap.newKeySet();
    private final MessageService messages;
    public FreezeService(MessageService messages) { this.messages = messages; }

    public boolean toggle(Player player) {
        // `remove` returns true only when the UUID was present, so an already frozen player is
        // unfrozen here and false is returned.
        if (frozen.remove(player.getUniqueId())) return false;
        // Dismounts the player before adding them, so nobody is frozen while still riding a
        // vehicle.
        if (player.isInsideVehicle()) player.leaveVehicle();
        frozen.add(player.getUniqueId());
        return true;
    }

    public boolean isFrozen(UUID uuid) { return frozen.contains(uuid); }

    public void unfreeze(Player player) {
        if (player != null) frozen.remove(player.getUniqueId());
    }

    public void clear(UUID uuid) { frozen.remove(uuid); }
    public void clearAll() { frozen.clear(); }

    public void notifyStaffDisconnect(String playerName) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("nexcore.moderation.freeze.notify")) {
                messages.sendPlayer(p, "moderation.freeze-disconnect", java.util.Map.of("player", playerName));
            }
        }
    }
}
