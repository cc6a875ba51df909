/*
 * Carries the state of one open admin panel inventory: the view, target player, page number and
 * action it was opened with. The Bukkit inventory is attached afterwards through
 * inventory(Inventory).
 */
package vrx.nexcore.module.adminpanel;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AdminPanelHolder implements InventoryHolder {
    private final AdminPanelView view;
    private final UUID target;
    private final int page;
    private final String action;
    /**
     * Stays null until inventory(Inventory) is called. The holder is built before the inventory it
     * belongs to.
     */
    private Inventory inventory;
    public AdminPanelHolder(AdminPanelView view, UUID target, int page, String action){this.view=view;this.target=target;this.page=page;this.action=action;}
    public AdminPanelView view(){return view;} public UUID target(){return target;} public int page(){return page;} public String action(){return action;}
    /**
     * Returns null if the setter was never called.
     */
    public void inventory(Inventory inventory){this.inventory=inventory;} @Override public Inventory getInventory(){return inventory;} }
