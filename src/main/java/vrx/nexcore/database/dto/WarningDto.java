/*
 * A warning given to a player by an author, with reason, active flag and time.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record WarningDto(
        long id,
        UUID playerUuid,
        UUID authorUuid,
        String authorName,
        String reason,
        boolean active,
        long createdAt
) {
}
