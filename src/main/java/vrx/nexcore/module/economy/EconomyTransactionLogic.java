/*
 * Pure balance arithmetic for deposits, withdrawals and transfers, with no storage of its own.
 * Each method normalizes its inputs with MoneyMath and signals a rejected operation by throwing
 * IllegalArgumentException, so the caller persists only a returned balance.
 */
package vrx.nexcore.module.economy;

import java.math.BigDecimal;

public final class EconomyTransactionLogic {
    private EconomyTransactionLogic() {
    }

    public static BigDecimal positive(BigDecimal value) {
        BigDecimal normalized = MoneyMath.normalize(value);
        // The check runs after rounding to four places, so 0.00004 becomes zero and is rejected,
        // while 0.00005 rounds up to 0.0001 and passes.
        if (normalized.signum() <= 0) {
            throw new IllegalArgumentException("Amount must be positive.");
        }
        return normalized;
    }

    public static BigDecimal transferDebit(BigDecimal amount, BigDecimal tax) {
        BigDecimal normalizedAmount = positive(amount);
        // A null tax counts as zero and a negative tax is clamped to zero, so the debit is never
        // less than the amount.
        BigDecimal normalizedTax = tax == null ? MoneyMath.normalize(BigDecimal.ZERO) : MoneyMath.normalize(tax.max(BigDecimal.ZERO));
        return MoneyMath.normalize(normalizedAmount.add(normalizedTax));
    }

    public static BigDecimal depositBalance(BigDecimal current, BigDecimal amount, BigDecimal maxBalance) {
        BigDecimal after = MoneyMath.normalize(MoneyMath.normalize(current).add(positive(amount)));
        // A balance of exactly maxBalance is accepted; only going above it throws.
        if (after.compareTo(MoneyMath.normalize(maxBalance)) > 0) {
            throw new IllegalArgumentException("Maximum balance exceeded.");
        }
        return after;
    }

    public static BigDecimal withdrawBalance(BigDecimal current, BigDecimal amount) {
        BigDecimal normalized = positive(amount);
        BigDecimal balance = MoneyMath.normalize(current);
        // Withdrawing the whole balance is allowed and leaves 0.0000.
        if (balance.compareTo(normalized) < 0) {
            throw new IllegalArgumentException("Insufficient funds.");
        }
        return MoneyMath.normalize(balance.subtract(normalized));
    }
}
