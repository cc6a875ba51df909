/*
 * Bridges server events to the rewards service. Each join records a login. Clicks and drags in the
 * calendar are blocked, and a click on the claimable day's slot triggers a claim.
 */
package vrx.nexcore.module.dailyrewards;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public final class DailyRewardsListener implements Listener {
    private final DailyRewardsService service;
    public DailyRewardsListener(DailyRewardsService service) { this.service = service; }

    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent e) { service.registerLogin(e.getPlayer()); }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent e) {
        if (!(e.getView().getTopInventory().getHolder() instanceof DailyRewardsHolder holder)) return;
        // Cancelled before any other check so no item can move in either the calendar or the
        // player's own inventory while the calendar is open.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p) || e.getClickedInventory() != e.getView().getTopInventory()) return;
        // Raw slots of the top inventory match the slot indexes used by render, so the lookup
        // finds the day shown there.
        Integer day = holder.slotDays().get(e.getRawSlot());
        // The claimed flag is the one captured when the view was built; the service's database
        // claim still decides whether anything is granted.
        if (day != null && !holder.claimedToday() && day == holder.claimDay()) service.claim(p);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void drag(InventoryDragEvent e) {
        if (e.getView().getTopInventory().getHolder() instanceof DailyRewardsHolder) e.setCancelled(true);
    }
}
