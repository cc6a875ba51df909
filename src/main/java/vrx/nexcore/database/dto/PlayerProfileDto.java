/*
 * Profile data for a player: playtime, status, current server, AFK flag, and visibility flags for
 * balance, playtime and homes.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record PlayerProfileDto(
        UUID playerUuid,
        long playtimeMillis,
        String customStatus,
        String currentServer,
        boolean afk,
        boolean balanceVisible,
        boolean playtimeVisible,
        boolean homesVisible,
        long updatedAt
) {
}
