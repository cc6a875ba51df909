package vrx.nexcore.module.utilities;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public final class UtilityMenuService {
    public void openTrash(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 54, ChatColor.DARK_RED + "Disposal");
        player.openInventory(inventory);
    }

    public void openWorkbench(Player player) {
        player.openWorkbench(null, true);
    }

    public void openAnvil(Player player) {
        player.openInventory(Bukkit.createInventory(null, InventoryType.ANVIL));
    }

    public void openSmithing(Player player) {
        player.openInventory(Bukkit.createInventory(null, InventoryType.SMITHING));
    }

    public void openGrindstone(Player player) {
        player.openInventory(Bukkit.createInventory(null, InventoryType.GRINDSTONE));
    }

    public void openStonecutter(Player player) {
        player.openInventory(Bukkit.createInventory(null, InventoryType.STONECUTTER));
    }
}
