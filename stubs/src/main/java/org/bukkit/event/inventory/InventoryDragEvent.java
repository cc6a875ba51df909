// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryDragEvent (only the members NexCore uses).
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Map<Integer, ItemStack> addedItems;

    /**
     * The newCursor, oldCursor and right arguments are ignored here. Bukkit keeps them for
     * getCursor, getOldCursor and getType.
     */
    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what);
        this.addedItems = slots;
    }

    public Set<Integer> getRawSlots() {
        return addedItems.keySet();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
