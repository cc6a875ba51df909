/*
 * Locks health center inventories by cancelling every click and drag in them. A click is passed to
 * the service only when it lands in the menu itself, together with the holder's view and the raw
 * slot.
 */
package vrx.nexcore.health;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

final class HealthCenterListener implements Listener {
    private final HealthCenterService service;

    HealthCenterListener(HealthCenterService service) {
        this.service = service;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof HealthCenterHolder holder)) return;
        event.setCancelled(true);
        // Clicks in the player's own inventory stay cancelled but are otherwise ignored. For
        // top-inventory clicks, the raw slot equals the menu slot.
        if (event.getClickedInventory() == null || event.getClickedInventory() != event.getInventory()) return;
        if (event.getWhoClicked() instanceof Player player) {
            service.handleClick(player, holder.view(), event.getRawSlot());
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof HealthCenterHolder) {
            event.setCancelled(true);
        }
    }
}
