/*
 * Builds and opens a 27-slot menu showing the player's current status and a privacy entry, with
 * every text resolved through MessageService for that player; the empty Holder record tags the
 * inventory as this menu's.
 */
package vrx.nexcore.module.profiles;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import vrx.nexcore.service.MessageService;

public final class ProfileEditGui {
    public record Holder() implements InventoryHolder { @Override public Inventory getInventory(){return null;} }
    private ProfileEditGui(){}
    public static void open(Player player, String status, MessageService messages) {
        Inventory inv = Bukkit.createInventory(new Holder(), 27, messages.getFormattedTextWithoutPrefix(player, "profiles.edit-gui.title"));
        // A null or blank status is shown as "-", which keeps the placeholder filled.
        inv.setItem(11, item(Material.NAME_TAG, messages.getFormattedTextWithoutPrefix(player, "profiles.edit-gui.status"), messages.getFormattedTextWithoutPrefix(player, "profiles.edit-gui.status-current", Map.of("status", status != null && !status.isBlank() ? status : "-"))));

        inv.setItem(15, item(Material.COMPARATOR, messages.getFormattedTextWithoutPrefix(player, "profiles.edit-gui.privacy"), messages.getFormattedTextWithoutPrefix(player, "profiles.edit-gui.privacy-click")));
        player.openInventory(inv);
    }
    /**
     * Builds an item with a display name and exactly one lore line.
     */
    private static ItemStack item(Material material, String name, String lore){ItemStack i=new ItemStack(material);ItemMeta m=i.getItemMeta();m.setDisplayName(name);m.setLore(List.of(lore));i.setItemMeta(m);return i;}
}
