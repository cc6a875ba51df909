/*
 * Lifecycle states of a ticket, as held in TicketDto.status.
 */
package vrx.nexcore.database.dto;

public enum TicketStatus {
    OPEN,
    CLAIMED,
    CLOSED
}
