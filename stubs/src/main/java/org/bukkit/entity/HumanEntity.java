// Stand-in for the Bukkit API type org.bukkit.entity.HumanEntity (only the members NexCore uses).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    Inventory getEnderChest();

    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);

    InventoryView openWorkbench(Location location, boolean force);

    void closeInventory();

    GameMode getGameMode();

    void setGameMode(GameMode mode);
}
