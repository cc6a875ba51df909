/*
 * A ticket opened by a player, with status, assigned staff, creation and update times, and a
 * nullable close time.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record TicketDto(
        long id,
        UUID playerUuid,
        String playerName,
        TicketStatus status,
        UUID assignedStaffUuid,
        String assignedStaffName,
        long createdAt,
        long updatedAt,
        Long closedAt
) {
}
