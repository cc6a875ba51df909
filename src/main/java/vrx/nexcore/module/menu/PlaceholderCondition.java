/*
 * Parses config rules of the form left, operator, right, and evaluates them on sides the caller
 * has already resolved. Ordering operators compare numbers when both sides parse and fall back to
 * case-insensitive text order; equality and substring operators compare text ignoring case.
 */
package vrx.nexcore.module.menu;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public record PlaceholderCondition(String left, Operator operator, String right) {
    /**
     * Each token carries surrounding spaces, so operators inside words or placeholders do not
     * split the rule; when several appear, the first in this list wins, e.g. "a contains x > y"
     * splits on contains.
     */
    private static final List<String> TOKENS = List.of(" contains ", " starts_with ", " ends_with ", " >= ", " <= ", " != ", " == ", " > ", " < ");

    public static PlaceholderCondition parse(String raw) {
        String value = raw == null ? "" : raw.trim();
        String lower = value.toLowerCase(Locale.ROOT);
        for (String token : TOKENS) {
            int at = lower.indexOf(token);
            if (at < 0) continue;
            // The token is found in the lower-cased copy, but both sides are cut from the
            // original, so their case is kept.
            String left = value.substring(0, at).trim(), right = value.substring(at + token.length()).trim();
            // Only the left side must be non-empty; an empty right side is allowed.
            if (left.isEmpty()) throw new IllegalArgumentException("Placeholder condition has an empty left side: " + raw);
            Operator operator = switch (token.trim()) { case "contains" -> Operator.CONTAINS; case "starts_with" -> Operator.STARTS_WITH; case "ends_with" -> Operator.ENDS_WITH; case ">=" -> Operator.GREATER_EQUAL; case "<=" -> Operator.LESS_EQUAL; case "!=" -> Operator.NOT_EQUALS; case "==" -> Operator.EQUALS; case ">" -> Operator.GREATER; case "<" -> Operator.LESS; default -> throw new IllegalStateException(); };
            return new PlaceholderCondition(left, operator, unquote(right));
        }
        throw new IllegalArgumentException("Unsupported placeholder condition: " + raw);
    }

    /**
     * Null sides are treated as empty strings.
     */
    public boolean test(String resolvedLeft, String resolvedRight) {
        String a = resolvedLeft == null ? "" : resolvedLeft;
        String b = resolvedRight == null ? "" : resolvedRight;
        return switch (operator) {
            case EQUALS -> a.equalsIgnoreCase(b);
            case NOT_EQUALS -> !a.equalsIgnoreCase(b);
            case GREATER -> compareNumber(a, b) > 0;
            case GREATER_EQUAL -> compareNumber(a, b) >= 0;
            case LESS -> compareNumber(a, b) < 0;
            case LESS_EQUAL -> compareNumber(a, b) <= 0;
            case CONTAINS -> a.toLowerCase(Locale.ROOT).contains(b.toLowerCase(Locale.ROOT));
            case STARTS_WITH -> a.toLowerCase(Locale.ROOT).startsWith(b.toLowerCase(Locale.ROOT));
            case ENDS_WITH -> a.toLowerCase(Locale.ROOT).endsWith(b.toLowerCase(Locale.ROOT));
        };
    }

    /**
     * Commas are removed first, so "1,500" compares above "999" numerically; if either side fails
     * to parse, as with "1,500" and "n/a", text order ignoring case decides.
     */
    private static int compareNumber(String a, String b) {
        try { return new BigDecimal(a.replace(",", "").trim()).compareTo(new BigDecimal(b.replace(",", "").trim())); }
        catch (NumberFormatException ignored) { return a.compareToIgnoreCase(b); }
    }

    private static String unquote(String value) {
        // Strips one pair of matching quotes, so "'a b'" becomes a b; a lone or mismatched quote
        // is kept.
        if (value.length() >= 2 && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))) return value.substring(1, value.length() - 1);
        return value;
    }

    public enum Operator { EQUALS, NOT_EQUALS, GREATER, GREATER_EQUAL, LESS, LESS_EQUAL, CONTAINS, STARTS_WITH, ENDS_WITH }
}
