// Stand-in server: an InventoryView (the open top inventory over the player's own) with the cursor.
package standin;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Raw slots: the top inventory's, then the player's inventory slots 0-35 (raw minus the top size). */
final class StandInInventoryView implements InventoryView {
    private final StandInInventory top;
    private final StandInPlayer player;
    private final String title;
    private ItemStack cursor;

    StandInInventoryView(StandInInventory top, StandInPlayer player, String title) {
        this.top = top;
        this.player = player;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public StandInPlayer getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return title;
    }

    InventoryType getType() {
        return top.type();
    }

    int countSlots() {
        return top.getSize() + 36;
    }

    Inventory getInventory(int rawSlot) {
        return rawSlot < top.getSize() ? top : player.getInventory();
    }

    int convertSlot(int rawSlot) {
        // Raw slots past the top map straight to player slots 0-35 here; Bukkit usually maps the
        // first 27 to slots 9-35 and the last 9 to hotbar 0-8.
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }

    InventoryType.SlotType getSlotType(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return InventoryType.SlotType.CONTAINER;
        }
        return convertSlot(rawSlot) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    ItemStack getCursor() {
        return cursor;
    }

    void setCursor(ItemStack item) {
        cursor = StandInInventory.empty(item) ? null : item;
    }
}
