/*
 * Works out a home limit: an unlimited flag gives Integer.MAX_VALUE, otherwise the largest
 * accepted amount up to scanMaximum, never below fallback, with negatives treated as 0.
 */
package vrx.nexcore.module.homes;

import java.util.function.IntPredicate;

public final class HomeLimitCalculator {
    private HomeLimitCalculator() {
    }

    public static int calculate(int fallback, int scanMaximum, boolean unlimited, IntPredicate hasNumericLimit) {
        if (unlimited) {
            return Integer.MAX_VALUE;
        }

        int best = Math.max(0, fallback);
        int max = Math.max(0, scanMaximum);
        // The predicate is tested for every amount, e.g. fallback 3, scan 10 and true for 2 and 5
        // gives 5.
        for (int amount = 1; amount <= max; amount++) {
            if (hasNumericLimit.test(amount)) {
                best = Math.max(best, amount);
            }
        }

        return best;
    }
}
