/*
 * Outcome of a daily reward claim: whether it succeeded, the streak, the reward day and the date.
 */
package vrx.nexcore.database.dto;

import java.time.LocalDate;

public record DailyRewardClaimResult(
        boolean claimed,
        int streak,
        int rewardDay,
        LocalDate claimDate
) {
}
