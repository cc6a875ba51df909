/*
 * Guards the three WarpsGui holder types: while one of them owns the top inventory, every click
 * and drag is cancelled so no item can be moved. Only clicks whose raw slot lies in the top
 * inventory reach WarpsGui.handleClick, together with the right-click and shift-click flags.
 */
package vrx.nexcore.module.warps;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;

/** Cancels clicks and drags in the warp menus and passes top-inventory clicks to {@link WarpsGui}. */
public final class WarpsGuiListener implements Listener {
    private final WarpsGui gui;

    public WarpsGuiListener(WarpsGui gui) {
        this.gui = Objects.requireNonNull(gui, "gui");
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        // Menus are recognised only by their holder type, never by their title.
        if (!isWarpsHolder(holder)) return;
        // Cancelling comes first and also covers clicks in the player's own inventory, so a
        // shift-click cannot push items into the menu.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots below the top inventory's size belong to the menu; in a 27-slot menu raw slot
        // 30 is the player's inventory, and negative values mean outside the window.
        if (event.getWhoClicked() instanceof Player player && slot >= 0 && slot < event.getView().getTopInventory().getSize()) {
            gui.handleClick(player, holder, slot, event.isRightClick(), event.isShiftClick());
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // A drag is cancelled even if it only touches the player's own slots.
        if (isWarpsHolder(event.getView().getTopInventory().getHolder())) event.setCancelled(true);
    }

    private static boolean isWarpsHolder(InventoryHolder holder) {
        return holder instanceof WarpsGui.CategoryHolder || holder instanceof WarpsGui.WarpListHolder || holder instanceof WarpsGui.EditHolder;
    }
}
