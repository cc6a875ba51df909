/*
 * Keeps the cooldown cache in step with who is online: a join loads that player's stored cooldowns
 * and a quit unloads them, both keyed by UUID. MONITOR priority makes these handlers run after the
 * other handlers of the same event.
 */
package vrx.nexcore.module.cooldowns;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import vrx.nexcore.service.cooldown.CooldownService;

/** Loads a player's stored cooldowns on join and drops them from the cache on quit. */
public final class CooldownsListener implements Listener {
    private final CooldownService service;

    public CooldownsListener(CooldownService service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        service.loadPlayer(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        service.unloadPlayer(event.getPlayer().getUniqueId());
    }
}
