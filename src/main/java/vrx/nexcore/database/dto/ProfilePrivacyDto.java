/*
 * A player's visibility flags for balance, playtime and homes.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record ProfilePrivacyDto(
        UUID playerUuid,
        boolean balanceVisible,
        boolean playtimeVisible,
        boolean homesVisible
) {
}
