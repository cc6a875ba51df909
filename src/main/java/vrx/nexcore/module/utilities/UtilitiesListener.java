/*
 * Cancels every damage event on a player whose god mode is on in the shared UtilityStateService,
 * and clears that player's stored state when they quit.
 */
package vrx.nexcore.module.utilities;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class UtilitiesListener implements Listener {
    private final UtilityStateService state;

    public UtilitiesListener(UtilityStateService state) {
        this.state = state;
    }

    /**
     * ignoreCancelled skips events another handler has already cancelled.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && state.isGod(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        state.forget(event.getPlayer());
    }
}
