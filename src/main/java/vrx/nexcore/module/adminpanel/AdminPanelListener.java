/*
 * Guards admin panel inventories. Any click or drag while the top inventory's holder is an
 * AdminPanelHolder is cancelled. Only player clicks inside that top inventory are passed to the
 * service, with the raw slot.
 */
package vrx.nexcore.module.adminpanel;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/** Cancels changes to admin panel inventories and hands top-inventory clicks to the service. */
public final class AdminPanelListener implements Listener {
    private final AdminPanelService service;

    public AdminPanelListener(AdminPanelService service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        // The check is on the view's top inventory, not the clicked one. That way shift-clicks
        // from the player's own inventory, which could push items into the panel, are cancelled
        // too.
        if (!(event.getView().getTopInventory().getHolder() instanceof AdminPanelHolder holder)) return;
        event.setCancelled(true);
        if (event.getWhoClicked() instanceof Player player && event.getClickedInventory() == event.getView().getTopInventory()) {
            // For a click in the top inventory, the raw slot equals the index in the panel.
            service.handleClick(player, holder, event.getRawSlot());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof AdminPanelHolder) event.setCancelled(true);
    }
}
