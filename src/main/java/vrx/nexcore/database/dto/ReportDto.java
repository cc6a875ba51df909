/*
 * A report by one player against another with reason and status; assigned staff may be set, and
 * the boxed claim and close times can be null.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record ReportDto(
        long id,
        UUID reporterUuid,
        String reporterName,
        UUID targetUuid,
        String targetName,
        String reason,
        ReportStatus status,
        UUID assignedStaffUuid,
        String assignedStaffName,
        long createdAt,
        Long claimedAt,
        Long closedAt
) {
}
