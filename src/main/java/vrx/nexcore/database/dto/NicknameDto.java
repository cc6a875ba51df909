/*
 * A player's nickname with its normalized form and update time.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record NicknameDto(
        UUID playerUuid,
        String nickname,
        String normalizedName,
        long updatedAt
) {
}
