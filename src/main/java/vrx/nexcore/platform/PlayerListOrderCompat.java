/*
 * Wraps player list order methods that only some Player APIs have. Both methods are looked up once
 * when the class loads and stay null when absent, so get and set then return the fallback or false
 * instead of failing.
 */
package vrx.nexcore.platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.entity.Player;

public final class PlayerListOrderCompat {
    private static final Method GET_ORDER = find("getPlayerListOrder");
    private static final Method SET_ORDER = find("setPlayerListOrder", int.class);

    private PlayerListOrderCompat() {
    }

    public static boolean supported() {
        return GET_ORDER != null && SET_ORDER != null;
    }

    public static int get(Player player, int fallback) {
        if (player == null || GET_ORDER == null) {
            return fallback;
        }
        try {
            Object value = GET_ORDER.invoke(player);
            // Negative values clamp to 0 and a non-numeric result yields fallback; e.g. -3 reads
            // as 0.
            return value instanceof Number number ? Math.max(0, number.intValue()) : fallback;
        } catch (IllegalAccessException | InvocationTargetException | LinkageError | RuntimeException ignored) {
            return fallback;
        }
    }

    public static boolean set(Player player, int order) {
        if (player == null || SET_ORDER == null) {
            return false;
        }
        try {
            // Negative orders are sent as 0; true only means the call did not throw.
            SET_ORDER.invoke(player, Math.max(0, order));
            return true;
        } catch (IllegalAccessException | InvocationTargetException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    private static Method find(String name, Class<?>... parameters) {
        try {
            return Player.class.getMethod(name, parameters);
        } catch (NoSuchMethodException | LinkageError ignored) {
            return null;
        }
    }
}
