/*
 * Connects player lifecycle events to four teleport services that share state keyed by player
 * UUID. A join loads the player's settings before the request service sees the player, and a quit
 * clears warmup, request, settings and history state. Teleports and deaths record locations in the
 * history service, while moves and damage go to the warmup service. Every handler runs at MONITOR
 * priority, after other plugins' handlers of lower priority, and those marked ignoreCancelled skip
 * events another handler cancelled.
 */
package vrx.nexcore.module.teleportation;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/** Loads teleport settings on join, clears state on quit, records /back locations and cancels warmups. */
public final class TeleportationListener implements Listener {
    private final TeleportSettingsService settings;
    private final TeleportRequestService requests;
    private final TeleportHistoryService history;
    private final TeleportWarmupService warmups;

    public TeleportationListener(TeleportSettingsService settings, TeleportRequestService requests,
                                 TeleportHistoryService history, TeleportWarmupService warmups) {
        this.settings = Objects.requireNonNull(settings, "settings");
        this.requests = Objects.requireNonNull(requests, "requests");
        this.history = Objects.requireNonNull(history, "history");
        this.warmups = Objects.requireNonNull(warmups, "warmups");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Settings are loaded first, so they are in place by the time the request service handles
        // the join.
        settings.load(event.getPlayer());
        requests.handleJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Any running warmup is cancelled before the request, settings and history entries for the
        // same UUID are removed.
        warmups.cancel(uuid, false, null);
        requests.removePlayer(uuid);
        settings.unload(uuid);
        history.remove(uuid);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Because of ignoreCancelled, a teleport another handler cancelled leaves no history
        // entry; getFrom is where the player stood before the teleport.
        history.rememberPrevious(event.getPlayer().getUniqueId(), event.getFrom());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        history.rememberDeath(event.getEntity().getUniqueId(), event.getEntity().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        warmups.handleMovement(event.getPlayer(), event.getFrom(), event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Damage to any entity other than a player is ignored.
        if (event.getEntity() instanceof Player player) warmups.handleDamage(player);
    }
}
