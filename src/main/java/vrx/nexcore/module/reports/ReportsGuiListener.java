/*
 * Keeps the reports inventory read-only and turns clicks on report items into claim or close calls
 * on ReportsService. The GUI is recognised only by its ReportsGui.HolderData holder.
 */
package vrx.nexcore.module.reports;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public final class ReportsGuiListener implements Listener {
    private final ReportsService service;

    public ReportsGuiListener(ReportsService service) {
        this.service = service;
    }

    @EventHandler
    public void click(InventoryClickEvent e) {
        if (!(e.getInventory().getHolder() instanceof ReportsGui.HolderData h)) return;
        // The click is cancelled before any other check, so nothing can be moved even when the
        // click is not on a report.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;

        // Raw slots cover both the top and bottom inventories, but the map holds only top slots.
        // Clicks in the player's own inventory or on empty slots therefore give null.
        Long id = h.ids().get(e.getRawSlot());
        if (id == null) return;

        // Shift-right is tested first. Shift-left still counts as a left click and claims, while a
        // plain right click does nothing.
        if (e.isShiftClick() && e.isRightClick()) {
            service.closeFromGui(p, id);
        } else if (e.isLeftClick()) {
            service.claimFromGui(p, id);
        }
    }

    @EventHandler
    public void drag(InventoryDragEvent e) {
        // Drags are checked against the top inventory, so a drag over the GUI is blocked even if
        // it starts in the player's own inventory.
        if (e.getView().getTopInventory().getHolder() instanceof ReportsGui.HolderData) {
            e.setCancelled(true);
        }
    }
}
