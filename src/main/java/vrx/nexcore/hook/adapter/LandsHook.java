/*
 * Answers whether a location lies in a Lands area, using reflection. onEnable loads the
 * integration class from the Lands class loader and gets an integration for this plugin through
 * the static of(Plugin). It also looks up a one-argument getArea that accepts a Location, and
 * isClaimed then calls that method.
 */
package vrx.nexcore.hook.adapter;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.hook.AbstractHookAdapter;
import vrx.nexcore.service.DebugManager;

public final class LandsHook extends AbstractHookAdapter {
    private Object integration;
    private Method getArea;

    public LandsHook(JavaPlugin owner, DebugManager debug) {
        super(owner, debug, "Lands");
    }

    @Override
    protected boolean onEnable(Plugin plugin) throws ReflectiveOperationException {
        // Passing false loads the class without running its static initializer.
        Class<?> type = Class.forName("me.angeschossen.lands.api.integration.LandsIntegration", false,
                plugin.getClass().getClassLoader());
        Method of = type.getMethod("of", Plugin.class);
        integration = of.invoke(null, owner);
        for (Method method : integration.getClass().getMethods()) {
            // isAssignableFrom also accepts a parameter declared as a supertype of Location.
            if (method.getName().equals("getArea") && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(Location.class)) {
                getArea = method;
                break;
            }
        }
        // The hook can be ready even when no matching getArea exists; isClaimed then always
        // reports false.
        return integration != null;
    }

    @Override
    protected void onDisable() {
        integration = null;
        getArea = null;
    }

    /**
     * A location counts as claimed when getArea returns non-null. An unavailable hook, a null
     * location or a failed call all give false.
     */
    public boolean isClaimed(Location location) {
        if (!isAvailable() || integration == null || getArea == null || location == null) return false;
        try {
            return getArea.invoke(integration, location) != null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }
}
