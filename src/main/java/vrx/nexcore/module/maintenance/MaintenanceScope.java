/*
 * Names the two maintenance targets: this server alone, or the whole network.
 */
package vrx.nexcore.module.maintenance;

import java.util.Locale;

public enum MaintenanceScope {
    SERVER,
    NETWORK;

    /**
     * Trims and lowercases the input, accepting local and global as aliases. Null or blank gives
     * the fallback, and any other word throws.
     */
    public static MaintenanceScope parse(String value, MaintenanceScope fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "server", "local" -> SERVER;
            case "network", "global" -> NETWORK;
            default -> throw new IllegalArgumentException("Unknown maintenance scope: " + value);
        };
    }
}
