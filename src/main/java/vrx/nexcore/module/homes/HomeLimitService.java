/*
 * Resolves a player's home limit from config and permissions. The default limit and the scan
 * ceiling are read from the modules config on each call. HomeLimitCalculator then checks the
 * unlimited node and one numbered node per amount, each in both the "homes" and the "home"
 * spelling.
 */
package vrx.nexcore.module.homes;

import org.bukkit.entity.Player;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;
import vrx.nexcore.permission.PermissionSupport;

public final class HomeLimitService {
    public static final String UNLIMITED_PERMISSION = "nexcore.homes.limit.unlimited";
    private static final String LIMIT_PREFIX = "nexcore.homes.limit.";
    private static final String LEGACY_UNLIMITED_PERMISSION = "nexcore.home.limit.unlimited";
    private static final String LEGACY_LIMIT_PREFIX = "nexcore.home.limit.";

    private final ConfigService configService;

    public HomeLimitService(ConfigService configService) {
        this.configService = configService;
    }

    public int getLimit(Player player) {
        ConfigView config = configService.view(ConfigFile.MODULES);
        // Because the values are read per call, a config reload takes effect on the next lookup;
        // the default is bounded to 0..100,000 and the scan ceiling to 1..100,000.
        int fallback = config.getInt("modules.homes.default-limit", 0, 100_000);
        int scanMaximum = config.getInt("modules.homes.maximum-permission-limit", 1, 100_000);

        return HomeLimitCalculator.calculate(
                fallback,
                scanMaximum,
                PermissionSupport.has(player, UNLIMITED_PERMISSION, LEGACY_UNLIMITED_PERMISSION),
                amount -> PermissionSupport.has(player, LIMIT_PREFIX + amount, LEGACY_LIMIT_PREFIX + amount)
        );
    }

    public String describeLimit(Player player) {
        int limit = getLimit(player);
        // Integer.MAX_VALUE is the calculator's unlimited marker, so it is shown as a word instead
        // of a number.
        return limit == Integer.MAX_VALUE ? "unlimited" : Integer.toString(limit);
    }
}
