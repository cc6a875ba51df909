/*
 * A player's cooldown, identified by id and scope key, with its expiry time.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record CooldownDto(
        UUID playerUuid,
        String cooldownId,
        String scopeKey,
        long expiresAt
) {
}
