/*
 * Passes player joins and quits to PlaytimeRewardsService with the current wall-clock time in
 * milliseconds. It also turns clicks in the rewards GUI into claims. The GUI is recognised by a
 * PlaytimeRewardsHolder top-inventory holder, whose slot-to-milestone map says which milestone a
 * slot claims.
 */
package vrx.nexcore.module.playtimerewards;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Feeds joins and quits to the playtime rewards service and claims the milestone clicked in its GUI. */
public final class PlaytimeRewardsListener implements Listener {
    private final PlaytimeRewardsService service;

    public PlaytimeRewardsListener(PlaytimeRewardsService service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    /**
     * MONITOR priority runs after other handlers, and this handler only reads the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        service.join(event.getPlayer(), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        service.quit(event.getPlayer(), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof PlaytimeRewardsHolder holder)) return;
        // Every click in the view is cancelled, including clicks in the player's own lower
        // inventory, so shift-clicks cannot move items into or out of the GUI.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player) || event.getClickedInventory() != event.getView().getTopInventory()) return;
        // Only top-inventory clicks reach this point, and their raw slots equal the top
        // inventory's slot indices, so they match the holder's map keys. Empty or decorative slots
        // map to null and do nothing.
        String milestone = holder.milestoneBySlot().get(event.getRawSlot());
        if (milestone != null) service.claim(player, milestone);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        // Drags fire a separate event from clicks, so they are blocked here as well.
        if (event.getView().getTopInventory().getHolder() instanceof PlaytimeRewardsHolder) event.setCancelled(true);
    }
}
