/*
 * Checks build permission through WorldGuard by calling a canBuild(Player, Location) method on the
 * plugin instance, if that method exists.
 */
package vrx.nexcore.hook.adapter;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.hook.AbstractHookAdapter;
import vrx.nexcore.service.DebugManager;

public final class WorldGuardHook extends AbstractHookAdapter {
    private Method legacyCanBuild;

    public WorldGuardHook(JavaPlugin owner, DebugManager debug) {
        super(owner, debug, "WorldGuard");
    }

    @Override
    protected boolean onEnable(Plugin plugin) {
        // Only a canBuild(Player, Location) method on the plugin object is used; without it,
        // building is always allowed.
        try {
            legacyCanBuild = plugin.getClass().getMethod("canBuild", Player.class, Location.class);
        } catch (NoSuchMethodException ignored) {
            legacyCanBuild = null;
        }
        return true;
    }

    @Override
    protected void onDisable() {
        legacyCanBuild = null;
    }

    /**
     * Once the method is found and the hook is available, only a Boolean TRUE result allows
     * building, and a failed call still allows it. The call goes to rawPlugin(), the instance
     * stored by the last refresh.
     */
    public boolean canBuild(Player player, Location location) {
        if (!isAvailable() || legacyCanBuild == null) return true;
        try {
            return Boolean.TRUE.equals(legacyCanBuild.invoke(rawPlugin(), player, location));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return true;
        }
    }
}
