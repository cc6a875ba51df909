/*
 * Tags the inventories the health center creates and records which view each one shows, so the
 * listener can recognise them and read the view back.
 */
package vrx.nexcore.health;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class HealthCenterHolder implements InventoryHolder {
    private final HealthCenterView view;

    HealthCenterHolder(HealthCenterView view) {
        this.view = view;
    }

    HealthCenterView view() {
        return view;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
