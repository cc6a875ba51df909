/*
 * Per-player totals for sessions, commands, teleports, moderation actions and staff activity.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record PlayerAnalyticsDto(
        UUID playerUuid,
        long sessions,
        long commands,
        long teleports,
        long moderationActions,
        long staffActivity
) {
}
