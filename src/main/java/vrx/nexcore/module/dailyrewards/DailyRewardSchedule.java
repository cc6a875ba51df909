/*
 * Stateless streak arithmetic for logins and reward cycles.
 */
package vrx.nexcore.module.dailyrewards;

import java.time.LocalDate;

/** Pure time helpers for login streaks and reward days. */
public final class DailyRewardSchedule {
    private DailyRewardSchedule() {}

    /**
     * The same day keeps the streak and a login on the next day adds one. Any gap or missing last
     * login gives 1 when resetting, else streak+1; for example, streak 4 after a skipped day
     * becomes 1 or 5.
     */
    public static int nextStreak(LocalDate lastLogin, int currentStreak, LocalDate today, boolean resetAfterMissedDay) {
        if (today == null) throw new IllegalArgumentException("today is required");
        if (today.equals(lastLogin)) return Math.max(0, currentStreak);
        if (lastLogin != null && lastLogin.plusDays(1).equals(today)) return Math.max(0, currentStreak) + 1;
        return resetAfterMissedDay ? 1 : Math.max(1, currentStreak + 1);
    }

    /**
     * Cycles the streak through days 1..maxDay: streak 8 with maxDay 7 gives ((8-1)%7)+1 = 1, and
     * streaks below 1 count as 1.
     */
    public static int rewardDay(int streak, int maxDay) {
        if (maxDay <= 0) throw new IllegalArgumentException("maxDay must be positive");
        return ((Math.max(1, streak) - 1) % maxDay) + 1;
    }
}
