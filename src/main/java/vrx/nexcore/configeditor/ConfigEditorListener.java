/*
 * Routes clicks in config editor inventories to the service; inventories whose holder is not a
 * ConfigEditorHolder are ignored.
 */
package vrx.nexcore.configeditor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

final class ConfigEditorListener implements Listener {

    private final ConfigEditorService service;

    ConfigEditorListener(ConfigEditorService service) {
        this.service = service;
    }

    @EventHandler
    public void click(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof ConfigEditorHolder holder)) return;
        // Cancelled before the clicker and slot checks, so no item moves in an editor screen even
        // when the click is not passed on.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();
        // Raw slots outside the top inventory, such as the player's own inventory or negative
        // values for clicks outside the window, are dropped.
        if (slot < 0 || slot >= event.getInventory().getSize()) return;
        service.handleClick(player, holder.view(), slot, event.isRightClick(), event.isShiftClick());
    }

    @EventHandler
    public void close(InventoryCloseEvent event) {
        // Draft state remains in memory until apply/cancel.
    }
}
