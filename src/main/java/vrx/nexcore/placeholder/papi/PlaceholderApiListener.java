/*
 * Passes player events to the placeholder cache service. Joins and quits go to their own cache
 * methods. World changes, teleports, game mode changes and respawns all count as runtime changes.
 * Handlers run at MONITOR priority, and the teleport and game mode handlers skip events that
 * another handler cancelled, so only changes that stand reach the cache.
 */
package vrx.nexcore.placeholder.papi;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/** Feeds joins, quits and live-state changes to the placeholder cache. */
final class PlaceholderApiListener implements Listener {
    private final PlaceholderCacheService cache;

    PlaceholderApiListener(PlaceholderCacheService cache) {
        this.cache = Objects.requireNonNull(cache, "cache");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        cache.onJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        cache.onQuit(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // The same runtime call serves all four live-state events, so the cache cannot tell which
        // one fired.
        cache.onRuntimeEvent(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        cache.onRuntimeEvent(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        cache.onRuntimeEvent(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        cache.onRuntimeEvent(event.getPlayer());
    }
}
