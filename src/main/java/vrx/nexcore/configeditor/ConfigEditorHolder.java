/*
 * Tags an inventory as a config editor screen and carries the view it shows, so the listener can
 * recognise editor clicks and route them by view.
 */
package vrx.nexcore.configeditor;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class ConfigEditorHolder implements InventoryHolder {

    private final ConfigEditorView view;

    ConfigEditorHolder(ConfigEditorView view) {
        this.view = view;
    }

    ConfigEditorView view() {
        return view;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
