/*
 * Calls KitService.handleFirstJoin on each join of a player who has never played on the server
 * before.
 */
package vrx.nexcore.module.kits;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class KitsListener implements Listener {
    private final KitService service;

    public KitsListener(KitService service) { this.service = service; }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!event.getPlayer().hasPlayedBefore()) service.handleFirstJoin(event.getPlayer());
    }
}
