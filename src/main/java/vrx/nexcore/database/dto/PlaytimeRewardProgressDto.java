/*
 * A player's accumulated active time in millis and when it was updated.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record PlaytimeRewardProgressDto(
        UUID playerUuid,
        long activeMillis,
        long updatedAt
) {
}
