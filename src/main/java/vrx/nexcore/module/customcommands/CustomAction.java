package vrx.nexcore.module.customcommands;

import java.util.Locale;
import java.util.Objects;

/** One action line of a custom command, written "[TYPE] payload" in custom-commands.yml. */
public record CustomAction(Type type, String payload) {
    /** The action kinds custom-commands.yml accepts. */
    public enum Type { MESSAGE, COMMAND, CONSOLE, SERVER, SOUND, TITLE, ACTIONBAR, OPEN, MONEY, ITEM }

    public CustomAction {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(payload, "payload");
    }

    /** Parses "[TYPE] payload"; only MESSAGE may have an empty payload. */
    public static CustomAction parse(String line) {
        String value = line == null ? "" : line.trim();
        int end = value.indexOf(']');
        if (!value.startsWith("[") || end < 2) throw new IllegalArgumentException("Malformed custom command action: " + line);
        String name = value.substring(1, end).trim().toUpperCase(Locale.ROOT);
        Type type;
        try {
            type = Type.valueOf(name);
        } catch (IllegalArgumentException unknown) {
            throw new IllegalArgumentException("Unsupported custom command action type [" + name + "]");
        }
        String payload = value.substring(end + 1).trim();
        if (payload.isEmpty() && type != Type.MESSAGE) throw new IllegalArgumentException("Action [" + name + "] requires a payload");
        return new CustomAction(type, payload);
    }
}
