/*
 * Builds and opens a chest-style inventory that lists tickets, one item per ticket, in either a
 * staff view or a player view. The open method sizes the inventory from the ticket count and fills
 * slots in list order. It records each slot's ticket id in the HolderData holder, so a click
 * handler can map a clicked slot back to its ticket. Each item's type, name and hint lines depend
 * on the ticket status and the staff flag.
 */
package vrx.nexcore.module.tickets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import vrx.nexcore.database.dto.TicketDto;
import vrx.nexcore.database.dto.TicketStatus;

public final class TicketsGui {
    private TicketsGui() {}

    /**
     * Attached to the inventory as its holder, carrying the view mode and the slot-to-ticket-id
     * map for click handling.
     */
    public record HolderData(boolean staff, Map<Integer, Long> ids) implements InventoryHolder {
        public Inventory getInventory() {
            return null;
        }
    }

    public static void open(Player player, List<TicketDto> tickets, boolean staff) {
        // Rounds the count up to whole rows of 9 and clamps it to 9..54; for example, 10 tickets
        // give 18/9*9 = 18, 0 tickets give 9, and 70 tickets give 54.
        int size = Math.max(9, Math.min(54, (tickets.size() + 8) / 9 * 9));
        HolderData holder = new HolderData(staff, new HashMap<>());
        Inventory inv = Bukkit.createInventory(holder, size, staff 
                ? ChatColor.DARK_AQUA + "Staff Tickets" 
                : ChatColor.DARK_AQUA + "My Tickets");
        int slot = 0;
        for (TicketDto ticket : tickets) {
            // Tickets past the last slot are neither shown nor given an id entry.
            if (slot >= size) break;
            holder.ids().put(slot, ticket.id());
            // OPEN shows as paper, CLAIMED as a writable book, and any other status as a book.
            Material mat = ticket.status() == TicketStatus.OPEN ? Material.PAPER : ticket.status() == TicketStatus.CLAIMED ? Material.WRITABLE_BOOK : Material.BOOK;
            ItemStack item = new ItemStack(mat);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.AQUA + "Ticket #" + ticket.id() 
                    + ChatColor.GRAY + " - " + ticket.status());
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Player: " + ChatColor.WHITE + ticket.playerName());
            lore.add(ChatColor.GRAY + "Status: " + ChatColor.WHITE 
                    + ticket.status().name());
            lore.add(ChatColor.GRAY + "Staff: " + ChatColor.WHITE 
                    + (ticket.assignedStaffName() == null ? "-" : ticket.assignedStaffName()));
            lore.add(ChatColor.GRAY + "Updated: " + ChatColor.WHITE 
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ticket.updatedAt())));
            lore.add("");
            lore.add(ChatColor.YELLOW + "Click: show conversation");
            // The claim hint appears only to staff on open tickets, while the close hint appears
            // in both views for any ticket that is not closed.
            if (staff && ticket.status() == TicketStatus.OPEN) {
                lore.add(ChatColor.GREEN + "Shift-left: claim");
            }
            if (ticket.status() != TicketStatus.CLOSED) {
                lore.add(ChatColor.RED + "Shift-right: close");
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
            inv.setItem(slot++, item);
        }
        player.openInventory(inv);
    }
}
