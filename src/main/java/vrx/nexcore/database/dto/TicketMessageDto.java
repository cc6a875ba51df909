/*
 * One message in a ticket, linked by ticketId, with its author and a staff flag.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record TicketMessageDto(
        long id,
        long ticketId,
        UUID authorUuid,
        String authorName,
        boolean staff,
        String message,
        long createdAt
) {
}
