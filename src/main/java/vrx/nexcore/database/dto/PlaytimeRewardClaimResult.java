/*
 * Outcome of a playtime reward claim, with the occurrence number and the active versus required
 * millis.
 */
package vrx.nexcore.database.dto;

public record PlaytimeRewardClaimResult(
        boolean claimed,
        int occurrence,
        long activeMillis,
        long requiredMillis
) {

    /**
     * Builds a result with claimed set to false; its parameters put occurrence last, unlike the
     * record's order.
     */
    public static PlaytimeRewardClaimResult unavailable(long activeMillis, long requiredMillis, int occurrence) {
        return new PlaytimeRewardClaimResult(false, occurrence, activeMillis, requiredMillis);
    }
}
