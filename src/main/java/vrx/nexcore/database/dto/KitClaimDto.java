/*
 * How often, and when last, a player claimed a named kit.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record KitClaimDto(
        UUID playerUuid,
        String kitName,
        long lastClaimedAt,
        int claimCount
) {
}
