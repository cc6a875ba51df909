/*
 * Reads the modules config on every event rather than caching it, and uses SpawnService's cached
 * spawns for locations. A player's first join is sent to the configured target when that feature
 * is enabled. Respawns are redirected when the respawn mode is not vanilla. A quit cancels any
 * pending delayed /spawn teleport.
 */
package vrx.nexcore.module.spawn;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

/** Sends first-join players to their spawn, sets respawn locations and drops pending spawn teleports on quit. */
public final class SpawnListener implements Listener {
    private final ConfigService configs;
    private final SpawnService spawns;

    public SpawnListener(ConfigService configs, SpawnService spawns) {
        this.configs = Objects.requireNonNull(configs, "configs");
        this.spawns = Objects.requireNonNull(spawns, "spawns");
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        ConfigView config = configs.view(ConfigFile.MODULES);
        // hasPlayedBefore is false only during a player's first session. The feature is off unless
        // it is explicitly enabled.
        if (player.hasPlayedBefore() || !config.getBoolean("modules.spawn.first-join.enabled", false)) return;
        // Any target other than "world" resolves to the global spawn. A null result, meaning no
        // spawn is set or its world is not loaded, leaves the player where the server put them.
        Location target = spawns.safeLocation(config.getString("modules.spawn.first-join.target", "global"), player.getWorld());
        if (target != null) player.teleport(target);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent event) {
        String mode = configs.view(ConfigFile.MODULES).getString("modules.spawn.respawn.mode", "vanilla");
        // A bed or respawn anchor keeps its vanilla priority.
        if (mode.equals("vanilla") || event.isBedSpawn() || event.isAnchorSpawn()) return;
        // The mode string is passed to safeLocation as the target, so any mode other than
        // "vanilla" or "world" means the global spawn.
        Location target = spawns.safeLocation(mode, event.getPlayer().getWorld());
        if (target != null) event.setRespawnLocation(target);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Drops the player's scheduled teleport so the task does not fire after they leave.
        spawns.cancel(event.getPlayer().getUniqueId());
    }
}
