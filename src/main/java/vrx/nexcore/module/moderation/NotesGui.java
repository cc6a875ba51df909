/*
 * Builds a chest inventory that lists a player's staff notes as paper items and opens it for a
 * viewer. The static open entry runs the private constructor, which sizes the inventory from the
 * note count and fills slots in list order. It then hands the inventory to the viewer through
 * getInventory. Because the inventory is created with this object as its holder, click handlers
 * can recognise the view by checking the holder's type.
 */
package vrx.nexcore.module.moderation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import vrx.nexcore.database.dto.StaffNoteDto;

/** Inventory view of a player's staff notes; NotesGuiListener handles its clicks. */
public final class NotesGui implements InventoryHolder {
    private final Inventory inventory;

    private NotesGui(String targetName, List<StaffNoteDto> notes) {
        // Rounds the note count up to whole rows of 9 and clamps the result to 9–54 slots. For
        // example, 10 notes give (18/9)*9 = 18, 0 notes give 0 clamped to 9, and 70 notes give 72
        // clamped to 54.
        int size = Math.max(9, Math.min(54, ((notes.size() + 8) / 9) * 9));
        this.inventory = Bukkit.createInventory(this, size, ChatColor.DARK_AQUA + "Notes: " + targetName);
        int slot = 0;
        for (StaffNoteDto note : notes) {
            // Notes past the last slot are not shown, so at most 54 appear, in list order.
            if (slot >= size) break;
            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName("\u00a7eNote #" + note.id());
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Author: " + ChatColor.WHITE + (note.authorName() == null ? "Console" : note.authorName()));
            // createdAt is read as epoch milliseconds and formatted in the JVM's default time
            // zone.
            lore.add(ChatColor.GRAY + "Date: " + ChatColor.WHITE + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(note.createdAt())));
            lore.add("");
            for (String line : wrap(note.note(), 38)) lore.add(ChatColor.WHITE + line);
            lore.add("");
            lore.add(ChatColor.RED + "Shift-right click: delete");
            meta.setLore(lore);
            item.setItemMeta(meta);
            inventory.setItem(slot++, item);
        }
    }

    public static void open(Player viewer, String targetName, List<StaffNoteDto> notes) {
        viewer.openInventory(new NotesGui(targetName, notes).getInventory());
    }

    /**
     * Greedy word wrap that splits on runs of spaces and starts a new line when adding " word"
     * would pass width. With width 10, "aaaa bbbb cccc" gives "aaaa bbbb" and "cccc". A word
     * longer than width stays whole on its own line, and empty text returns an empty list.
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

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
