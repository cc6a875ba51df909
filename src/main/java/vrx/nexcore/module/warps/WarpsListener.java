/*
 * Forwards player movement and any damage taken by a player to the warp teleport service, which
 * uses the start and end positions and the damaged player. Events already cancelled are ignored.
 */
package vrx.nexcore.module.warps;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;

public final class WarpsListener implements Listener {
    private final WarpTeleportService teleports;

    public WarpsListener(WarpTeleportService teleports) { this.teleports = teleports; }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) { teleports.movement(e.getPlayer(), e.getFrom(), e.getTo()); }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // Damage to entities that are not players is dropped here.
        if (e.getEntity() instanceof Player p) teleports.damage(p);
    }
}
