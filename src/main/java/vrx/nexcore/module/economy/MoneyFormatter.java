/*
 * Turns an amount into display text by filling a pattern with a US-formatted number and either the
 * singular or the plural currency name.
 */
package vrx.nexcore.module.economy;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Isolated, US-localized presentation so server language never changes separators.
 */
public final class MoneyFormatter {
    private MoneyFormatter() {
    }

    public static String format(BigDecimal value, String singular, String plural, String pattern) {
        BigDecimal normalized = MoneyMath.normalize(value);
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        DecimalFormat number = new DecimalFormat("#,##0.00", symbols);
        // compareTo ignores scale, so 1.0000 and -1.0000 both pick the singular name, and every
        // other value picks the plural.
        String currency = normalized.abs().compareTo(BigDecimal.ONE) == 0 ? singular : plural;
        // With the default pattern, 1234.5 becomes 1,234.50 coins.
        return pattern
                .replace("{amount}", number.format(normalized))
                .replace("{currency}", currency)
                .replace("#,##0.00", number.format(normalized));
    }
}
