/*
 * Opens utility menus for a player: a 54-slot disposal chest, a workbench, and anvil, smithing,
 * grindstone and stonecutter stations. Station openers are looked up by name on HumanEntity at
 * runtime, so the same class runs whether or not the server API provides them.
 */
package vrx.nexcore.module.utilities;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public final class UtilityMenuService {
    public void openTrash(Player player) {
        // This class stores no reference to the inventory, so each call makes a new, empty one.
        Inventory inventory = Bukkit.createInventory(null, 54, ChatColor.DARK_RED + "Disposal");
        player.openInventory(inventory);
    }

    public void openWorkbench(Player player) {
        // A null location means the player's own location is used, and true opens the menu even
        // without a real workbench block.
        player.openWorkbench(null, true);
    }

    public void openAnvil(Player player) {
        openStation(player, "openAnvil", InventoryType.ANVIL);
    }

    public void openSmithing(Player player) {
        openStation(player, "openSmithingTable", InventoryType.SMITHING);
    }

    public void openGrindstone(Player player) {
        openStation(player, "openGrindstone", InventoryType.GRINDSTONE);
    }

    public void openStonecutter(Player player) {
        openStation(player, "openStonecutter", InventoryType.STONECUTTER);
    }

    // Paper opens a working station; servers without that method get a detached inventory of the type.
    private void openStation(Player player, String opener, InventoryType type) {
        try {
            // This uses the same null-location and force arguments as the workbench. A missing
            // method, denied access or an exception thrown inside the opener all land in the catch
            // below.
            HumanEntity.class.getMethod(opener, Location.class, boolean.class).invoke(player, null, true);
        } catch (ReflectiveOperationException unsupported) {
            player.openInventory(Bukkit.createInventory(null, type));
        }
    }
}
