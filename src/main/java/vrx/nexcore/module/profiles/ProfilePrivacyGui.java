/*
 * Opens a 27-slot menu with three toggles showing whether balance, playtime and homes are visible.
 * The Holder record carries the ProfilePrivacyDto that the menu was built from, so its state
 * travels with the inventory.
 */
package vrx.nexcore.module.profiles;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import vrx.nexcore.database.dto.ProfilePrivacyDto;
import vrx.nexcore.service.MessageService;

public final class ProfilePrivacyGui {
    public record Holder(ProfilePrivacyDto privacy) implements InventoryHolder { @Override public Inventory getInventory(){return null;} }
    private ProfilePrivacyGui(){}
    public static void open(Player player, ProfilePrivacyDto privacy, MessageService messages) {
        Inventory inv=Bukkit.createInventory(new Holder(privacy),27,messages.getFormattedTextWithoutPrefix(player, "profiles.privacy-gui.title"));
        inv.setItem(11,toggle(Material.GOLD_INGOT, messages.getFormattedTextWithoutPrefix(player, "profiles.privacy-gui.balance"),privacy.balanceVisible(), messages));
        inv.setItem(13,toggle(Material.CLOCK, messages.getFormattedTextWithoutPrefix(player, "profiles.privacy-gui.playtime"),privacy.playtimeVisible(), messages));
        inv.setItem(15,toggle(Material.RED_BED, messages.getFormattedTextWithoutPrefix(player, "profiles.privacy-gui.homes"),privacy.homesVisible(), messages));
        player.openInventory(inv);
    }
    /**
     * The item name is resolved for the viewer, but the visible/hidden and click lore lines are
     * resolved with a null player.
     */
    private static ItemStack toggle(Material material,String name,boolean visible, MessageService messages){ItemStack item=new ItemStack(material);ItemMeta meta=item.getItemMeta();meta.setDisplayName(name);meta.setLore(List.of(messages.getFormattedTextWithoutPrefix(null, visible ? "profiles.privacy-gui.visible" : "profiles.privacy-gui.hidden"), messages.getFormattedTextWithoutPrefix(null, "profiles.privacy-gui.click")));item.setItemMeta(meta);return item;}
}
