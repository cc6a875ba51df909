package vrx.nexcore.module.homes;

import org.bukkit.Location;

import vrx.nexcore.service.teleport.SafeTeleportService;

/** Static access to the shared safe-spot search of {@link SafeTeleportService}. */
public final class SafeTeleportUtil {
    private static final SafeTeleportService SEARCH = new SafeTeleportService();

    private SafeTeleportUtil() {
    }

    public static Location findSafeLocation(Location requested, int verticalSearch) {
        return SEARCH.findSafe(requested, verticalSearch);
    }
}
