/*
 * Immutable copy of one player's database-backed placeholder values; loadedAt is the
 * epoch-millisecond load time that PlaceholderCacheService compares with the player cache TTL.
 */
package vrx.nexcore.placeholder.papi;

import java.math.BigDecimal;
import java.util.UUID;

public record PlayerPlaceholderSnapshot(
        UUID uuid,
        String name,
        long firstSeen,
        long lastSeen,
        BigDecimal balance,
        BigDecimal bankBalance,
        int bankAccounts,
        int homes,
        long playtimeMillis,
        String status,
        String currentServer,
        boolean afk,
        boolean balanceVisible,
        boolean playtimeVisible,
        boolean homesVisible,
        int warnings,
        boolean jailed,
        int staffNotes,
        int reportsAgainst,
        int reportsCreated,
        int tickets,
        int dailyStreak,
        String dailyLastLoginDate,
        String dailyLastClaimDate,
        long rewardPlaytimeMillis,
        int playtimeRewardClaims,
        boolean scoreboardEnabled,
        boolean tablistEnabled,
        long loadedAt
) {
    /**
     * Snapshot for a player with no stored data: a null name becomes empty, counts and balances
     * are zero, visibility, scoreboard and tablist flags are true, and loadedAt is now, so the TTL
     * starts at creation.
     */
    public static PlayerPlaceholderSnapshot empty(UUID uuid, String name) {
        return new PlayerPlaceholderSnapshot(uuid, name == null ? "" : name, 0, 0, BigDecimal.ZERO, BigDecimal.ZERO,
                0, 0, 0L, "", "", false, true, true, true, 0, false, 0, 0, 0, 0,
                0, "", "", 0L, 0, true, true, System.currentTimeMillis());
    }
}
