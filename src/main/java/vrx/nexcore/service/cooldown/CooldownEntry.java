/*
 * Holds one player's cooldown expiry for an id and scope; it counts as active only while expiresAt
 * is strictly after the given time.
 */
package vrx.nexcore.service.cooldown;

import java.util.UUID;

public record CooldownEntry(
        UUID playerUuid,
        String cooldownId,
        String scopeKey,
        long expiresAt
) {

    public boolean active(long now) {
        return expiresAt > now;
    }

    public long remainingMillis(long now) {
        return Math.max(0L, expiresAt - now);
    }
}
