/*
 * Connects to GriefPrevention without a compile-time dependency. onEnable loads its main class
 * through that plugin's class loader, reads the static instance and its dataStore, and finds a
 * three-argument getClaimAt method by its shape. isClaimed then calls that method and treats any
 * non-null result as a claim. onDisable clears both references, so later checks return false.
 */
package vrx.nexcore.hook.adapter;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.hook.AbstractHookAdapter;
import vrx.nexcore.service.DebugManager;

/** Reflective GriefPrevention hook answering whether a location lies inside a claim. */
public final class GriefPreventionHook extends AbstractHookAdapter {
    private Object dataStore;
    private Method getClaimAt;

    public GriefPreventionHook(JavaPlugin owner, DebugManager debug) {
        super(owner, debug, "GriefPrevention");
    }

    @Override
    protected boolean onEnable(Plugin plugin) throws ReflectiveOperationException {
        // initialize=false loads the class without running its static initializers. Using the
        // plugin's own class loader is what makes its classes visible here.
        Class<?> type = Class.forName("me.ryanhamshire.GriefPrevention.GriefPrevention", false,
                plugin.getClass().getClassLoader());
        Object instance = type.getField("instance").get(null);
        // A null static instance makes enabling report failure instead of throwing.
        dataStore = instance == null ? null : type.getField("dataStore").get(instance);
        if (dataStore == null) return false;
        for (Method method : dataStore.getClass().getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            // Matches by name and parameter shape rather than an exact signature. The first
            // parameter must accept a Location and the second must be a boolean. The third
            // parameter's type is not checked; isClaimed passes null for it.
            if (method.getName().equals("getClaimAt") && parameters.length == 3
                    && parameters[0].isAssignableFrom(Location.class) && parameters[1] == boolean.class) {
                getClaimAt = method;
                break;
            }
        }
        return getClaimAt != null;
    }

    @Override
    protected void onDisable() {
        dataStore = null;
        getClaimAt = null;
    }

    public boolean isClaimed(Location location) {
        if (!isAvailable() || dataStore == null || getClaimAt == null || location == null) return false;
        try {
            // Any reflection or runtime failure counts as unclaimed, so this check never throws
            // into its callers.
            return getClaimAt.invoke(dataStore, location, true, null) != null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }
}
