/*
 * Asks Towny whether a location is wilderness by calling isWilderness(Location) through reflection
 * on the TownyAPI singleton, which is fetched during setup.
 */
package vrx.nexcore.hook.adapter;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.hook.AbstractHookAdapter;
import vrx.nexcore.service.DebugManager;

public final class TownyHook extends AbstractHookAdapter {
    private Object api;
    private Method isWilderness;

    public TownyHook(JavaPlugin owner, DebugManager debug) {
        super(owner, debug, "Towny");
    }

    @Override
    protected boolean onEnable(Plugin plugin) throws ReflectiveOperationException {
        Class<?> type = Class.forName("com.palmergames.bukkit.towny.TownyAPI", false, plugin.getClass().getClassLoader());
        api = type.getMethod("getInstance").invoke(null);
        isWilderness = type.getMethod("isWilderness", Location.class);
        return api != null;
    }

    @Override
    protected void onDisable() {
        api = null;
        isWilderness = null;
    }

    /**
     * Returns true, treating the location as wilderness, when the hook is unavailable, the
     * location is null or the call fails. Otherwise any result other than Boolean TRUE gives
     * false.
     */
    public boolean isWilderness(Location location) {
        if (!isAvailable() || api == null || location == null) return true;
        try {
            return Boolean.TRUE.equals(isWilderness.invoke(api, location));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return true;
        }
    }
}
