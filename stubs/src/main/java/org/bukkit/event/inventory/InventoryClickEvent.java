// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryClickEvent (only the members NexCore uses).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ClickType click;
    private final InventoryAction action;
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final int whichSlot;
    private final Inventory clickedInventory;
    private ItemStack current;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.click = click;
        this.action = action;
        // The bottom slot comes from plain subtraction here, so raw slot 30 over a 27-slot top
        // inventory gives slot 3. Bukkit's InventoryView.convertSlot also remaps player-inventory
        // slots.
        if (slot < 0) {
            this.clickedInventory = null;
            this.whichSlot = slot;
        } else if (slot < view.getTopInventory().getSize()) {
            this.clickedInventory = view.getTopInventory();
            this.whichSlot = slot;
        } else {
            this.clickedInventory = view.getBottomInventory();
            this.whichSlot = slot - view.getTopInventory().getSize();
        }
        // The current item is read once, at construction. Bukkit reads it from the view on each
        // call, so it sees later changes to the slot.
        this.current = clickedInventory == null ? null : clickedInventory.getItem(whichSlot);
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public ItemStack getCurrentItem() {
        return current;
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
