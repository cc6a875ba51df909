/*
 * Marks a rewards GUI inventory and carries the viewer's id plus the slot-to-milestone-id map. The
 * render code fills that map after building the holder, so click handling can map a slot back to a
 * milestone.
 */
package vrx.nexcore.module.playtimerewards;

import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class PlaytimeRewardsHolder implements InventoryHolder {
    private final UUID playerId;
    private final Map<Integer, String> milestoneBySlot;
    public PlaytimeRewardsHolder(UUID playerId, Map<Integer, String> milestoneBySlot) { this.playerId = playerId; this.milestoneBySlot = milestoneBySlot; }
    public UUID playerId() { return playerId; }
    public Map<Integer, String> milestoneBySlot() { return milestoneBySlot; }
    public Inventory getInventory() { return null; }
}
