package vrx.nexcore.module.broadcast;

import java.util.Locale;
import java.util.Objects;

/** Where a broadcast is shown: chat, title, action bar or boss bar. */
public enum BroadcastOutput {
    CHAT, TITLE, ACTIONBAR, BOSSBAR;

    /** Parses a config "type" value or a stored name, trimmed and in any case. */
    public static BroadcastOutput parse(String value) {
        return valueOf(Objects.requireNonNull(value, "value").trim().toUpperCase(Locale.ROOT));
    }
}
