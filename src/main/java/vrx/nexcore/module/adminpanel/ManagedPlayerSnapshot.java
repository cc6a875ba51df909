/*
 * Immutable per-player view built by PlayerManagementService.load. When the player is offline,
 * world is null and ping is -1.
 */
package vrx.nexcore.module.adminpanel;

import java.math.BigDecimal;
import java.util.UUID;

public record ManagedPlayerSnapshot(UUID uuid, String name, boolean online, String world, int ping,
        long firstSeen, long lastSeen, long playtimeMillis, BigDecimal walletBalance,
        BigDecimal bankBalance, int homes, int warnings, String nickname,
        String currentServer, boolean afk) { }
