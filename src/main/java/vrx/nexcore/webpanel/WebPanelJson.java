/*
 * Small JSON helpers for the web-panel protocol. quote and object build output, and flatObject
 * parses input through the private Reader. The Reader is a cursor over the text; peek, consume and
 * expect skip whitespace first, and each parse failure is an IllegalArgumentException carrying the
 * cursor position. Only one object level is decoded, and nested values come back as raw text for a
 * caller to parse again.
 */
package vrx.nexcore.webpanel;

import java.util.LinkedHashMap;
import java.util.Map;

/** Minimal JSON for the web-panel protocol: string quoting, flat object writing and reading of an object's top-level fields. */
public final class WebPanelJson {
    private WebPanelJson() {
    }

    /** Returns the JSON string literal of value, or the literal null. */
    public static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder(value.length() + 2).append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.append('"').toString();
    }

    /** Writes a flat object; Boolean and Number values stay literals, null stays null, anything else becomes a string. */
    public static String object(Map<String, ?> values) {
        // Example: a map of a to 1 and b to "x" gives {"a":1,"b":"x"}, in the map's iteration
        // order.
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            // A length above 1 means an entry already follows the brace, so a comma goes before
            // every entry but the first.
            if (out.length() > 1) out.append(',');
            Object value = entry.getValue();
            out.append(quote(entry.getKey())).append(':');
            if (value == null || value instanceof Boolean || value instanceof Number) out.append(value);
            else out.append(quote(value.toString()));
        }
        return out.append('}').toString();
    }

    /**
     * Reads the top-level fields of a JSON object: strings unescaped, numbers and booleans as written, nested
     * objects and arrays as their raw JSON text; null fields are left out. Blank input gives an empty map.
     */
    public static Map<String, String> flatObject(String json) {
        Map<String, String> fields = new LinkedHashMap<>();
        // Null or all-whitespace input counts as an empty object, not an error.
        if (json == null || json.isBlank()) {
            return fields;
        }
        Reader reader = new Reader(json);
        reader.expect('{');
        // consume('}') handles "{}" directly; otherwise the loop reads key, colon and value until
        // no comma follows.
        if (!reader.consume('}')) {
            do {
                String key = reader.string();
                reader.expect(':');
                String value = reader.value();
                // A literal null is dropped, so a null field and a missing field look the same to
                // callers; a repeated key keeps its first position with the last value.
                if (value != null) fields.put(key, value);
            } while (reader.consume(','));
            reader.expect('}');
        }
        // end rejects anything but whitespace after the closing brace, e.g. "{} x".
        reader.end();
        return fields;
    }

    private static final class Reader {
        private final String text;
        private int pos;

        private Reader(String text) {
            this.text = text;
        }

        /**
         * Chooses by the first non-space character: a string is unescaped, an object or array is
         * returned as its raw text, and anything else is read up to a delimiter. Literals are
         * returned as written, without checking that they are numbers or booleans.
         */
        private String value() {
            char c = peek();
            if (c == '"') return string();
            int start = pos;
            if (c == '{' || c == '[') {
                skipNested();
                return text.substring(start, pos);
            }
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) pos++;
            String literal = text.substring(start, pos);
            if (literal.isEmpty()) throw error("value expected");
            return literal.equals("null") ? null : literal;
        }

        /**
         * Starts on the opening bracket and counts depth. Strings are consumed whole by string(),
         * so brackets inside them are not counted, and the loop stops right after the bracket that
         * brings depth back to zero.
         */
        private void skipNested() {
            int depth = 0;
            do {
                if (pos >= text.length()) throw error("unterminated value");
                char c = text.charAt(pos);
                if (c == '"') {
                    string();
                    // continue jumps to the loop condition; depth is at least one here because the
                    // first character was a bracket.
                    continue;
                }
                if (c == '{' || c == '[') depth++;
                else if (c == '}' || c == ']') depth--;
                pos++;
            } while (depth > 0);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (pos >= text.length()) throw error("unterminated string");
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (pos >= text.length()) throw error("unterminated escape");
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        if (pos + 4 > text.length()) throw error("bad unicode escape");
                        try {
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException exception) {
                            throw error("bad unicode escape");
                        }
                        pos += 4;
                    }
                    // Any other escaped character stands for itself, which covers the escaped
                    // quote, backslash and slash.
                    default -> out.append(e);
                }
            }
        }

        private char peek() {
            skipSpace();
            if (pos >= text.length()) throw error("unexpected end");
            return text.charAt(pos);
        }

        private boolean consume(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!consume(c)) throw error("'" + c + "' expected");
        }

        private void end() {
            skipSpace();
            if (pos < text.length()) throw error("trailing text");
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        private IllegalArgumentException error(String problem) {
            // pos is the cursor at the time of the failure, so the message points at the character
            // that stopped the parse.
            return new IllegalArgumentException("Malformed JSON from the web panel (" + problem + " at " + pos + ").");
        }
    }
}
