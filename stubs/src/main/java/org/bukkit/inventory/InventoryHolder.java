// Stand-in for the Bukkit API type org.bukkit.inventory.InventoryHolder (only the members NexCore uses).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
