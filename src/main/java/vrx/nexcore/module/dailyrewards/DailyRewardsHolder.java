/*
 * Marker holder for the rewards calendar inventory, carrying the slot-to-day map, the claimable
 * day and today's claimed flag.
 */
package vrx.nexcore.module.dailyrewards;

import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public record DailyRewardsHolder(UUID playerUuid, Map<Integer, Integer> slotDays, int claimDay, boolean claimedToday)
        implements InventoryHolder {
    @Override public Inventory getInventory() { return null; }
}
