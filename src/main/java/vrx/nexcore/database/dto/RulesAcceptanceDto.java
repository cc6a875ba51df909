/*
 * Records which rules version a player accepted and when.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record RulesAcceptanceDto(
        UUID playerUuid,
        String rulesVersion,
        long acceptedAt
) {
}
