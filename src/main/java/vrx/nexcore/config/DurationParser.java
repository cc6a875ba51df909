/*
 * Turns strings such as 500ms or 1.5h into a Duration. Every rejection is wrapped in a
 * ConfigException that begins with the caller's location.
 */
package vrx.nexcore.config;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses simple ms/s/m/h/d configuration durations safely. */
public final class DurationParser {
    /**
     * An unsigned decimal number directly followed by one unit, with no spaces, signs or
     * exponents.
     */
    private static final Pattern SIMPLE = Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)(ms|s|m|h|d)$", Pattern.CASE_INSENSITIVE);

    private DurationParser() {
    }

    public static Duration parse(String value, String location) {
        if (value == null || value.isBlank()) {
            throw new ConfigException(location + " must be a duration such as 500ms, 10s, 5m, 2h or 1d");
        }
        Matcher matcher = SIMPLE.matcher(value.trim().toLowerCase(Locale.ROOT));
        if (!matcher.matches()) {
            throw new ConfigException(location + " has invalid duration '" + value + "'. Use ms, s, m, h or d.");
        }
        double amount;
        try {
            // A very long digit string parses to infinity and is then rejected by the finiteness
            // check.
            amount = Double.parseDouble(matcher.group(1));
        } catch (NumberFormatException exception) {
            throw new ConfigException(location + " has invalid duration '" + value + "'.", exception);
        }
        if (!Double.isFinite(amount) || amount < 0) {
            throw new ConfigException(location + " duration must be finite and non-negative.");
        }
        // Each unit is scaled to milliseconds, e.g. 5m becomes 300,000.
        double millis = switch (matcher.group(2).toLowerCase(Locale.ROOT)) {
            case "ms" -> amount;
            case "s" -> amount * 1_000D;
            case "m" -> amount * 60_000D;
            case "h" -> amount * 3_600_000D;
            case "d" -> amount * 86_400_000D;
            default -> throw new IllegalStateException("Unexpected duration unit");
        };
        // Values above Long.MAX_VALUE milliseconds are rejected. The cast truncates fractional
        // milliseconds: 1.5h gives 5,400,000 ms and 2.7ms gives 2 ms.
        if (millis > Long.MAX_VALUE) {
            throw new ConfigException(location + " duration is too large.");
        }
        return Duration.ofMillis((long) millis);
    }
}
