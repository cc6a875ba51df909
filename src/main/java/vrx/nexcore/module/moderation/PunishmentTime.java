/*
 * Computes release times and expiry checks, where null means the punishment never ends.
 */
package vrx.nexcore.module.moderation;

import java.time.Duration;

/** Pure helpers for punishment release times. */
public final class PunishmentTime {
    private PunishmentTime() {}

    public static Long releaseAt(long now, Duration duration) {
        if (duration == null || duration.isZero() || duration.isNegative()) return null;
        try {
            // E.g. now 1000 plus a 5-second duration gives 6000; overflow becomes
            // IllegalArgumentException.
            return Math.addExact(now, duration.toMillis());
        } catch (ArithmeticException error) {
            throw new IllegalArgumentException("Punishment duration is too large.", error);
        }
    }

    public static boolean expired(Long releaseAt, long now) {
        return releaseAt != null && releaseAt <= now;
    }
}
