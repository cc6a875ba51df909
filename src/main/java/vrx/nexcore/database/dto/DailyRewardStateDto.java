/*
 * Per-player daily reward state: last login and claim dates, current streak and update time.
 */
package vrx.nexcore.database.dto;

import java.time.LocalDate;
import java.util.UUID;

public record DailyRewardStateDto(
        UUID playerUuid,
        LocalDate lastLoginDate,
        LocalDate lastClaimDate,
        int streak,
        long updatedAt
) {
}
