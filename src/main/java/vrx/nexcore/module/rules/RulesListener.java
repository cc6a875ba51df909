/*
 * Ties the player lifecycle to RulesService: joining triggers the acceptance check and a possible
 * prompt, and quitting drops all per-player state the service holds.
 */
package vrx.nexcore.module.rules;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class RulesListener implements Listener {
    private final RulesService service;

    public RulesListener(RulesService service) {
        this.service = service;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        service.promptOnJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        service.cleanup(event.getPlayer());
    }
}
