/*
 * Marks an inventory as a rendered menu. It records the menu id, the page shown and the item
 * definition in each clickable slot, which the renderer builds and updates.
 */
package vrx.nexcore.module.menu;

import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class MenuHolder implements InventoryHolder {

    private final String menuId;
    private final int page;
    /**
     * Stored as passed, not copied; MenuRenderer clears and refills this map in place when it
     * re-renders the same inventory.
     */
    private final Map<Integer, MenuItemDefinition> clickable;
    private Inventory inventory;

    public MenuHolder(String menuId, int page, Map<Integer, MenuItemDefinition> clickable) {
        this.menuId = menuId;
        this.page = page;
        this.clickable = clickable;
    }

    public String menuId() {
        return menuId;
    }

    public int page() {
        return page;
    }

    public Map<Integer, MenuItemDefinition> clickable() {
        return clickable;
    }

    /**
     * The holder must exist before `Bukkit.createInventory`, so the renderer attaches the created
     * inventory afterwards through this setter.
     */
    void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
