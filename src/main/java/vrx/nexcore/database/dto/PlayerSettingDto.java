/*
 * One key-value setting of a player with its update time.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record PlayerSettingDto(
        UUID playerUuid,
        String key,
        String value,
        long updatedAt
) {
}
