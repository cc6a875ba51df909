/*
 * One player's named bank account with its BigDecimal balance and its creation and update times.
 */
package vrx.nexcore.database.dto;

import java.math.BigDecimal;
import java.util.UUID;

public record BankAccountDto(
        long id,
        UUID playerUuid,
        String name,
        BigDecimal balance,
        long createdAt,
        long updatedAt
) {
}
