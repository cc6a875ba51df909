/*
 * Lifecycle states of a report, as held in ReportDto.status.
 */
package vrx.nexcore.database.dto;

public enum ReportStatus {
    OPEN,
    CLAIMED,
    CLOSED
}
