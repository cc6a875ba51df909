/*
 * Routes clicks, drags, closes and chat for the rules GUI into RulesService. A rules inventory is
 * recognised by its RulesGui.Holder. The holder's mode, editor flag, acceptance flag and category
 * and page indices decide which service call a slot triggers. Every click and drag in such an
 * inventory is cancelled, so items cannot be moved. Chat is taken over only while the service has
 * a pending page edit for the player. Closing a view is handed to the service, which decides
 * whether to kick.
 */
package vrx.nexcore.module.rules;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public final class RulesGuiListener implements Listener {
    private final RulesService service;

    public RulesGuiListener(RulesService service) {
        this.service = service;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof RulesGui.Holder holder)
                || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Cancelled before the slot check, so clicks in the player's own inventory below a rules
        // view are blocked too; raw slots outside the top inventory then do nothing.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= event.getInventory().getSize()) {
            return;
        }
        // In category mode a slot either maps to a category index through the holder's slot map,
        // opening page 0 of that category in editor or reader view, or it is the accept button.
        if (holder.mode() == RulesGui.Mode.CATEGORIES) {
            Integer categoryIndex = holder.categorySlots().get(slot);
            if (categoryIndex != null) {
                if (holder.editor()) {
                    service.openEditorPage(player, categoryIndex, 0);
                } else {
                    service.openPage(player, categoryIndex, 0, holder.acceptanceRequired());
                }
                return;
            }
            // Accept sits three slots from the end of the GUI, for example slot 24 in a 27-slot
            // GUI. It only works for readers who still must accept.
            if (!holder.editor() && holder.acceptanceRequired() && slot == service.settings().guiSize() - 3) {
                service.accept(player);
            }
            return;
        }

        // First slot of the bottom row: 45 for a 54-slot GUI, 18 for 27. Previous is at that slot,
        // back at +4, accept at +6 and next at +8, so 45, 49, 51 and 53 for size 54.
        int controlRow = service.settings().guiSize() - 9;
        // The editor's edit button is the middle slot capped at 22: size 54 gives 22, size 27
        // gives 13. It is checked before the navigation slots.
        if (holder.editor() && slot == Math.min(22, service.settings().guiSize() / 2)) {
            service.beginEdit(player, holder.categoryIndex(), holder.pageIndex());
            return;
        }
        if (slot == controlRow && holder.pageIndex() > 0) {
            if (holder.editor()) {
                service.openEditorPage(player, holder.categoryIndex(), holder.pageIndex() - 1);
            } else {
                service.openPage(player, holder.categoryIndex(), holder.pageIndex() - 1, holder.acceptanceRequired());
            }
        } else if (slot == controlRow + 4) {
            if (holder.editor()) {
                service.openEditor(player);
            } else {
                service.returnToCategories(player, holder.acceptanceRequired());
            }
        } else if (slot == controlRow + 8) {
            int pages = service.settings().categories().get(holder.categoryIndex()).pages().size();
            // Next only moves while another page exists; on the last page the click does nothing.
            if (holder.pageIndex() + 1 < pages) {
                if (holder.editor()) {
                    service.openEditorPage(player, holder.categoryIndex(), holder.pageIndex() + 1);
                } else {
                    service.openPage(player, holder.categoryIndex(), holder.pageIndex() + 1, holder.acceptanceRequired());
                }
            }
        } else if (!holder.editor() && holder.acceptanceRequired() && slot == controlRow + 6) {
            service.accept(player);
        }
    }

    /**
     * LOWEST priority lets a pending edit claim the message before other chat handlers run.
     * Cancelling keeps the edit text out of public chat.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onEditorChat(AsyncPlayerChatEvent event) {
        if (service.handleEditorChat(event.getPlayer(), event.getMessage())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof RulesGui.Holder) {
            event.setCancelled(true);
        }
    }

    /**
     * MONITOR only observes the close; the service decides afterwards whether the player is
     * kicked.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof RulesGui.Holder holder
                && event.getPlayer() instanceof Player player) {
            service.handleRequiredClose(player, holder);
        }
    }
}
