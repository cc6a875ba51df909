// Stand-in for the Bukkit API type org.bukkit.inventory.PlayerInventory (only the members NexCore uses).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    void setHeldItemSlot(int slot);

    ItemStack getHelmet();

    void setHelmet(ItemStack helmet);
}
