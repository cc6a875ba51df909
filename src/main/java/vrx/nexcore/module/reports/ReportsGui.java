/*
 * Builds a chest inventory with one item per report and opens it for a player. The holder is a
 * HolderData record that maps each filled slot to its report id. ReportsGuiListener recognises the
 * GUI by that holder type and uses the map to turn a clicked slot into an id. The class holds no
 * state of its own.
 */
package vrx.nexcore.module.reports;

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

import vrx.nexcore.database.dto.ReportDto;
import vrx.nexcore.database.dto.ReportStatus;

public final class ReportsGui {
    /**
     * getInventory returns null, because the holder only serves as a type marker and a slot-to-id
     * lookup.
     */
    public record HolderData(Map<Integer, Long> ids) implements InventoryHolder {
        @Override public Inventory getInventory() {
            return null;
        }
    }

    private ReportsGui() {
    }

    public static void open(Player player, List<ReportDto> reports) {
        // The size is rounded up to whole rows of 9 and clamped between 9 and 54. For example, 0
        // reports give 9, 10 give 18, and 70 give 54.
        int size = Math.max(9, Math.min(54, ((reports.size() + 8) / 9) * 9));
        HolderData holder = new HolderData(new HashMap<>());
        Inventory inv = Bukkit.createInventory(holder, size, ChatColor.DARK_RED + "Reports");
        int slot = 0;

        for (ReportDto r : reports) {
            // Reports beyond the last slot are not shown and get no slot mapping, so clicks can
            // never point at them.
            if (slot >= size) break;
            holder.ids().put(slot, r.id());
            // Claimed reports show as a writable book and all other statuses as paper.
            ItemStack item = new ItemStack(r.status() == ReportStatus.CLAIMED
                    ? Material.WRITABLE_BOOK : Material.PAPER);
            ItemMeta m = item.getItemMeta();
            m.setDisplayName(ChatColor.RED + "Report #" + r.id() + ChatColor.GRAY + " - " + r.targetName());
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Reporter: " + ChatColor.WHITE + r.reporterName());
            lore.add(ChatColor.GRAY + "Status: " + ChatColor.WHITE + r.status().name());
            if (r.assignedStaffName() != null) {
                lore.add(ChatColor.GRAY + "Assigned: " + ChatColor.WHITE + r.assignedStaffName());
            }
            // createdAt is treated as epoch milliseconds and formatted in the JVM's default time
            // zone.
            lore.add(ChatColor.GRAY + "Date: " + ChatColor.WHITE
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(r.createdAt())));
            lore.add("");
            // The reason is split into lore lines of at most 38 characters where word breaks
            // allow.
            for (String line : wrap(r.reason(), 38)) lore.add(ChatColor.WHITE + line);
            lore.add("");
            lore.add(ChatColor.YELLOW + "Left click: claim");
            lore.add(ChatColor.RED + "Shift-right click: close");
            m.setLore(lore);
            item.setItemMeta(m);
            inv.setItem(slot++, item);
        }

        player.openInventory(inv);
    }

    /**
     * Greedy word wrap. Text is split on runs of spaces, and a word moves to a new line when
     * adding it plus one space would exceed width. With width 10, "aaa bbb ccc" gives "aaa bbb"
     * and "ccc". A single word longer than width stays whole on its own line. Empty or all-space
     * text gives an empty list.
     */
    private static List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();

        for (String word : text.split(" +")) {
            if (!line.isEmpty() && line.length() + 1 + word.length() > width) {
                out.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }
}
