/*
 * Connects Bukkit events to StaffModeService. Both interact handlers run at HIGH priority, only
 * for main-hand clicks by players in staff mode, and they cancel the event only when the held item
 * carries a tool tag. A click on an entity passes the clicked player to the tool, while a click on
 * a block or the air passes no target. Drops are blocked per settings, join and quit messages are
 * hidden for vanished players, join applies vanish again and quit leaves staff mode.
 */
package vrx.nexcore.module.stafftools;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/** Uses staff tools, blocks item drops in staff mode, keeps vanish and restores staff mode on quit. */
public final class StaffToolsListener implements Listener {
    private final StaffModeService service;

    public StaffToolsListener(StaffModeService service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Player staff = event.getPlayer();
        // The off-hand fires its own event, so filtering to HAND makes one click run a tool once.
        if (event.getHand() != EquipmentSlot.HAND || !service.isInStaffMode(staff)) return;
        service.tool(staff.getInventory().getItemInMainHand()).ifPresent(action -> {
            // Cancelled so the click does nothing besides running the tool.
            event.setCancelled(true);
            // A non-player entity gives null, and freeze and inspect then report no target.
            service.use(staff, event.getRightClicked() instanceof Player clicked ? clicked : null, action);
        });
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        Player staff = event.getPlayer();
        // Left clicks are ignored; only right clicks on air or a block use tools.
        boolean rightClick = event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK;
        if (event.getHand() != EquipmentSlot.HAND || !rightClick || !service.isInStaffMode(staff)) return;
        service.tool(event.getItem()).ifPresent(action -> {
            event.setCancelled(true);
            // Block and air clicks have no target, so freeze and inspect send no-target from here.
            service.use(staff, null, action);
        });
    }

    /**
     * Drops that are already cancelled are skipped.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (service.settings().preventItemDrop() && service.isInStaffMode(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (service.isVanished(event.getPlayer()) && service.settings().hideJoinQuitMessages()) event.setJoinMessage(null);
        // Runs after the message choice, because isVanished must still reflect the stored state.
        service.handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (service.isVanished(event.getPlayer()) && service.settings().hideJoinQuitMessages()) event.setQuitMessage(null);
        // Restores the saved items and game mode, so the player leaves without the tools; vanish
        // is kept for the next join.
        service.exit(event.getPlayer());
    }
}
