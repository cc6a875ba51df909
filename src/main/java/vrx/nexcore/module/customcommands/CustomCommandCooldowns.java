package vrx.nexcore.module.customcommands;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Per-player, per-command cooldowns of custom commands, kept in memory. */
final class CustomCommandCooldowns {
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    /** Starts the cooldown and returns 0, or returns the milliseconds still left of a running one. */
    long acquire(UUID player, String command, Duration cooldown, long now) {
        String key = player + ":" + command;
        Long until = expiries.get(key);
        if (until != null && until > now) return until - now;
        expiries.values().removeIf(expiry -> expiry <= now);
        expiries.put(key, now + cooldown.toMillis());
        return 0L;
    }
}
