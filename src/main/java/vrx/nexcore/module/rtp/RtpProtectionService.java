/*
 * Decides whether a location may be used as a random-teleport destination under the protection
 * plugins. Each boolean turns one check on, and a check applies only when its hook reports the
 * plugin as available, so a missing plugin never blocks a location. The first failing check
 * rejects the location.
 */
package vrx.nexcore.module.rtp;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.hook.HookManager;

public final class RtpProtectionService {

    private final Plugin plugin;
    private final HookManager hooks;

    public RtpProtectionService(Plugin plugin, HookManager hooks) {
        this.plugin = plugin;
        this.hooks = hooks;
    }

    public boolean isAllowed(
            Player player,
            Location location,
            boolean worldGuard,
            boolean griefPrevention,
            boolean lands,
            boolean towny
    ) {
        // WorldGuard is the only check tied to the player, through their build permission; the
        // others test only the location.
        if (worldGuard && hooks.worldGuard().isAvailable() && !hooks.worldGuard().canBuild(player, location)) {
            return false;
        }
        if (griefPrevention && hooks.griefPrevention().isAvailable() && hooks.griefPrevention().isClaimed(location)) {
            return false;
        }
        if (lands && hooks.lands().isAvailable() && hooks.lands().isClaimed(location)) {
            return false;
        }
        // Towny is inverted: only wilderness passes, so any town land is rejected.
        if (towny && hooks.towny().isAvailable() && !hooks.towny().isWilderness(location)) {
            return false;
        }
        return true;
    }
}
