/*
 * One punishment of a player by a staff member, with type, reason, creation time, a nullable
 * expiry and an active flag.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record PunishmentDto(
        long id,
        UUID playerUuid,
        String type,
        String reason,
        UUID staffUuid,
        String staffName,
        long createdAt,
        Long expiresAt,
        boolean active
) {
}
