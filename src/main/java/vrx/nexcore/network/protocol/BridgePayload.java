/*
 * Packs strings into one separator-delimited string that any text survives. of() puts the escape
 * before every separator or escape character inside a part, and read() walks the string once,
 * splitting only on unescaped separators and removing the escapes. For example, of("a|b", "c")
 * gives a\|b|c, and read turns it back into "a|b" and "c".
 */
package vrx.nexcore.network.protocol;

import java.util.ArrayList;
import java.util.List;

/** Joins free-text parts into one bridge payload ('|' separated, '\' escaped) and splits them back. */
public final class BridgePayload {
    private static final char SEPARATOR = '|';
    private static final char ESCAPE = '\\';

    private BridgePayload() {
    }

    public static String of(String... parts) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) out.append(SEPARATOR);
            // A null part is written as empty, so read() gives back "" for it, not null.
            String part = parts[i] == null ? "" : parts[i];
            for (int j = 0; j < part.length(); j++) {
                char c = part.charAt(j);
                if (c == SEPARATOR || c == ESCAPE) out.append(ESCAPE);
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Splits a payload; throws IllegalArgumentException when malformed or holding fewer than the expected parts. */
    public static String[] read(String payload, int expectedParts) {
        if (payload == null) throw new IllegalArgumentException("Missing bridge payload");
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < payload.length(); i++) {
            char c = payload.charAt(i);
            // An unescaped separator ends the current part, even an empty one, so "a||b" reads as
            // "a", "", "b".
            if (c == SEPARATOR) {
                parts.add(current.toString());
                current.setLength(0);
            } else if (c == ESCAPE) {
                if (++i >= payload.length()) throw new IllegalArgumentException("Dangling escape in bridge payload");
                char next = payload.charAt(i);
                // Only the separator or the escape may follow an escape; "\x" is rejected.
                if (next != SEPARATOR && next != ESCAPE) throw new IllegalArgumentException("Invalid escape in bridge payload");
                current.append(next);
            } else {
                current.append(c);
            }
        }
        // The last part is always added, so an empty payload yields one empty part.
        parts.add(current.toString());
        // More parts than expected are accepted and returned; only too few are rejected.
        if (parts.size() < expectedParts) {
            throw new IllegalArgumentException("Bridge payload has " + parts.size() + " parts, expected " + expectedParts);
        }
        return parts.toArray(String[]::new);
    }
}
