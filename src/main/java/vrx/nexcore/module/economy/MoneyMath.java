/*
 * Shared rules for money values: a four-decimal storage scale, a cap on magnitude, string parsing
 * and percentage calculation.
 */
package vrx.nexcore.module.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MoneyMath {
    public static final int STORAGE_SCALE = 4;
    public static final BigDecimal MAX_VALUE = new BigDecimal("999999999999999.9999");

    private MoneyMath() {
    }

    public static BigDecimal normalize(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO.setScale(STORAGE_SCALE, RoundingMode.HALF_UP);
        }
        // Rounding happens before the range check, so a value slightly above MAX_VALUE that rounds
        // down to it is still accepted.
        BigDecimal normalized = value.setScale(STORAGE_SCALE, RoundingMode.HALF_UP);
        if (normalized.abs().compareTo(MAX_VALUE) > 0) {
            throw new IllegalArgumentException("Amount exceeds NexCore money storage range.");
        }
        return normalized;
    }

    public static BigDecimal parse(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Amount is empty.");
        }
        // A comma is treated as the decimal separator, so 12,5 parses to 12.5000.
        BigDecimal parsed = new BigDecimal(value.trim().replace(',', '.'));
        return normalize(parsed);
    }

    public static BigDecimal percent(BigDecimal amount, BigDecimal percent) {
        // The division keeps eight places before normalize rounds to four; for example, 1.23 at
        // 0.5 percent gives 0.00615, which becomes 0.0062.
        return normalize(amount.multiply(percent).divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP));
    }
}
