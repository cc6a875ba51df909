/*
 * A player's economy balance with its update time and a revision number.
 */
package vrx.nexcore.database.dto;

import java.math.BigDecimal;
import java.util.UUID;

public record EconomyAccountDto(
        UUID playerUuid,
        BigDecimal balance,
        long updatedAt,
        long revision
) {
}
