/*
 * Marks a wizard inventory with the page it shows so clicks can be routed by view. The inventory
 * is attached after creation because creating it needs the holder first.
 */
package vrx.nexcore.setup;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class SetupWizardHolder implements InventoryHolder {
    private final SetupWizardView view;

    private Inventory inventory;
    public SetupWizardHolder(SetupWizardView view) { this.view = view; }
    public SetupWizardView view() { return view; }
    public void inventory(Inventory inventory) { this.inventory = inventory; }
    @Override public Inventory getInventory() { return inventory; }
}
