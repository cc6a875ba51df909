/*
 * Cancels every click and drag in a view whose top inventory belongs to EconomyAdminGui, so its
 * items cannot be taken or moved. Clicks in the player's own inventory below it are cancelled too,
 * because the test looks at the view's top inventory.
 */
package vrx.nexcore.module.economy;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/** Keeps the read-only economy admin GUI from being changed. */
public final class EconomyAdminGuiListener implements Listener {
    /**
     * HIGHEST runs after lower-priority listeners, so whatever they set on the cancel flag is
     * overridden here.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof EconomyAdminGui.Holder) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof EconomyAdminGui.Holder) event.setCancelled(true);
    }
}
