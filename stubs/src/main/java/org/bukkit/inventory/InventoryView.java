// Stand-in for the Bukkit API type org.bukkit.inventory.InventoryView (only the members NexCore uses).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();
}
