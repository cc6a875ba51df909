/*
 * Makes the ticket GUIs read-only and turns clicks on ticket slots into TicketsService calls. A
 * view is recognised when its top inventory holder is a TicketsGui.HolderData, which records
 * whether it is the staff view and which ticket id sits in each slot. In the staff view,
 * shift-left claims a ticket and shift-right closes it; any other click on a ticket opens its
 * conversation.
 */
package vrx.nexcore.module.tickets;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public final class TicketsGuiListener implements Listener {
    private final TicketsService service;

    public TicketsGuiListener(TicketsService service) {
        this.service = service;
    }

    @EventHandler
    public void click(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof TicketsGui.HolderData holder)) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Cancelling before the slot range check also blocks clicks in the player's own inventory
        // while the GUI is open. Clicks by non-players return earlier and are not cancelled.
        event.setCancelled(true);
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) return;
        Long id = holder.ids().get(event.getRawSlot());
        if (id == null) return;
        // Outside the staff view, a shift-left click matches neither branch and opens the
        // conversation.
        if (event.isShiftClick() && event.isLeftClick() && holder.staff()) {
            if (player.hasPermission("nexcore.tickets.claim")) {
                service.claim(player, id);
                player.closeInventory();
            }
            return;
        }
        if (event.isShiftClick() && event.isRightClick()) {
            // The staff view needs the staff node and the player view needs the close node;
            // without the right node the click does nothing.
            if (holder.staff() ? player.hasPermission("nexcore.tickets.staff") : player.hasPermission("nexcore.tickets.close")) {
                service.closeFromGui(player, id, holder.staff());
            }
            return;
        }
        service.showConversation(player, id);
    }

    @EventHandler
    public void drag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof TicketsGui.HolderData) event.setCancelled(true);
    }
}
