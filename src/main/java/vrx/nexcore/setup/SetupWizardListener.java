/*
 * Bukkit listener for inventories whose holder is a SetupWizardHolder. Every click in one is
 * cancelled, and clicks by players inside the top inventory go to the service with the holder's
 * view and the raw slot. Drags are cancelled, and quitting clears the player's state in the
 * service.
 */
package vrx.nexcore.setup;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Routes clicks in setup wizard inventories to the SetupWizardService and keeps the items in place. */
public final class SetupWizardListener implements Listener {
    private final SetupWizardService service;

    public SetupWizardListener(SetupWizardService service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof SetupWizardHolder holder)) return;
        // Cancelled before the player and slot checks, so even clicks that are ignored below,
        // including ones in the player's own inventory, cannot move items.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();
        // Raw slots from the top inventory's size upward belong to the player's inventory; an
        // outside click reports -999, which fails the lower bound.
        if (slot < 0 || slot >= event.getInventory().getSize()) return;
        service.handleClick(player, holder.view(), slot);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof SetupWizardHolder) event.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        service.clear(event.getPlayer().getUniqueId());
    }
}
