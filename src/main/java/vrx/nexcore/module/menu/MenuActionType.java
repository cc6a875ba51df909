/*
 * Lists the kinds of menu action and parses config strings written as "[TYPE] value" into
 * MenuAction records.
 */
package vrx.nexcore.module.menu;

import java.util.Locale;

public enum MenuActionType {
    COMMAND,
    PLAYER,
    CONSOLE,
    SERVER,
    MESSAGE,
    SOUND,
    CLOSE,
    OPEN,
    PAGE;

    public static MenuAction parse(String raw) {
        if (raw == null) {
            throw new IllegalArgumentException("Menu action must not be null");
        }
        String value = raw.trim();
        if (!value.startsWith("[") || !value.contains("]")) {
            throw new IllegalArgumentException("Menu action must use [TYPE] value syntax: " + raw);
        }
        int close = value.indexOf(']');
        // The text between the leading '[' and the first ']' is trimmed and upper-cased, so "[
        // console ] say hi" gives CONSOLE with the value "say hi".
        String type = value.substring(1, close).trim().toUpperCase(Locale.ROOT);
        // An unknown type name makes valueOf throw IllegalArgumentException.
        MenuActionType parsed = MenuActionType.valueOf(type);
        return new MenuAction(parsed, value.substring(close + 1).trim());
    }
}
