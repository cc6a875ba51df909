/*
 * Blocks all item movement in the notes inventory and lets permitted staff delete a note by
 * shift-right-clicking its item. The note id is read from the item's display name and deleted
 * asynchronously; the clicker then gets the result and the inventory closes.
 */
package vrx.nexcore.module.moderation;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.service.MessageService;

public final class NotesGuiListener implements Listener {
    private final DatabaseManager database;
    private final MessageService messages;

    public NotesGuiListener(DatabaseManager database, MessageService messages) {
        this.database = database; this.messages = messages;
    }

    @EventHandler
    public void click(InventoryClickEvent e) {
        if (!(e.getInventory().getHolder() instanceof NotesGui)) return;
        // Cancelled before any permission check, so no one can take or move note items.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p) || !p.hasPermission("nexcore.moderation.notes.delete")
                || !e.isShiftClick() || !e.isRightClick() || e.getCurrentItem() == null || !e.getCurrentItem().hasItemMeta()) return;
        // Strips the prefix from the name, e.g. the prefix followed by "42" yields id 42; any
        // other text fails parsing and is ignored.
        String n = e.getCurrentItem().getItemMeta().getDisplayName().replace("\u00a7eNote #", "");
        try {
            long id = Long.parseLong(n);
            // The delete result passes through database.onMainThread before messaging; a false
            // result is reported as note-not-found.
            database.moderation().deleteNote(id).whenComplete((ok, err) -> database.onMainThread(() -> {
                if (err != null) {
                    messages.sendPlayer(p, "moderation.error");
                    return;
                }
                messages.sendPlayer(p, ok ? "moderation.note-deleted" : "moderation.note-not-found", Map.of("id", id));
                p.closeInventory();
            }));
        } catch (NumberFormatException ignored) {}
    }

    @EventHandler
    public void drag(InventoryDragEvent e) {
        // Checks the top inventory, since a drag can span both halves of the view.
        if (e.getView().getTopInventory().getHolder() instanceof NotesGui) e.setCancelled(true);
    }
}
