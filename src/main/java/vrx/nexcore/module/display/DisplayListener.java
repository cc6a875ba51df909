/*
 * Keeps each player's scoreboard, tab list and nametag state in step with their session. A join
 * loads the scoreboard and tab list, and a quit clears that player's state in all four services. A
 * world or game-mode change schedules a refresh for the next tick. The refresh clears cached
 * presentation and nametag data before forcing redraws, so the redraws use fresh values.
 */
package vrx.nexcore.module.display;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.module.display.nametag.NametagService;
import vrx.nexcore.module.display.tablist.TablistService;

/** Loads a joining player's boards, drops them on quit and redraws them after a world or game-mode change. */
final class DisplayListener implements Listener {
    private final Plugin plugin;
    private final ScoreboardService scoreboards;
    private final TablistService tablist;
    private final NametagService nametags;
    private final PlayerPresentationService presentation;

    DisplayListener(Plugin plugin, ScoreboardService scoreboards, TablistService tablist, NametagService nametags,
                    PlayerPresentationService presentation) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.scoreboards = Objects.requireNonNull(scoreboards, "scoreboards");
        this.tablist = Objects.requireNonNull(tablist, "tablist");
        this.nametags = Objects.requireNonNull(nametags, "nametags");
        this.presentation = Objects.requireNonNull(presentation, "presentation");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        scoreboards.load(event.getPlayer());
        tablist.load(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        scoreboards.unload(player);
        tablist.unload(player);
        // Nametag and presentation state are only cleared here; joining does not create them in
        // this listener.
        nametags.remove(player);
        presentation.invalidate(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        refreshNextTick(event.getPlayer().getUniqueId());
    }

    // The game mode changes after this event, so the refresh waits a tick.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        refreshNextTick(event.getPlayer().getUniqueId());
    }

    private void refreshNextTick(UUID uuid) {
        // Runs on the next server tick, and the player is found again by UUID because they may
        // have left by then; a missing player ends the task.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) return;
            // The caches are cleared first so that the forced updates below rebuild from current
            // data.
            presentation.invalidate(player);
            nametags.invalidate(player);
            // The scoreboard is only redrawn for players who have it enabled, while the tab list
            // is always redrawn.
            if (scoreboards.isEnabled(player)) scoreboards.forceUpdate(player);
            tablist.forceUpdate(player);
        });
    }
}
