/*
 * A note about a player written by a staff author, with creation time.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record StaffNoteDto(
        long id,
        UUID playerUuid,
        UUID authorUuid,
        String authorName,
        String note,
        long createdAt
) {
}
