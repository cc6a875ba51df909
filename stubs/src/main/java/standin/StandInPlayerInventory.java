// Stand-in server: a PlayerInventory (36 storage slots, boots/leggings/chestplate/helmet at 36-39, off hand at 40).
package standin;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** The player's own inventory; the main hand is the held hotbar slot. */
final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    static final int HELMET = 39;

    private final StandInPlayer owner;
    private int heldSlot;

    StandInPlayerInventory(StandInPlayer owner) {
        super(owner, InventoryType.PLAYER, InventoryType.PLAYER.getDefaultSize(), InventoryType.PLAYER.getDefaultTitle());
        this.owner = owner;
    }

    @Override
    int storageSize() {
        return 36;
    }

    @Override
    public StandInPlayer getHolder() {
        return owner;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        heldSlot = slot;
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(HELMET);
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        setItem(HELMET, helmet);
    }
}
