/*
 * One ledger entry for a player's account, with amount and resulting balance; the boxed accountId
 * may be null.
 */
package vrx.nexcore.database.dto;

import java.math.BigDecimal;
import java.util.UUID;

public record TransactionDto(
        long id,
        UUID playerUuid,
        String accountType,
        Long accountId,
        String transactionType,
        BigDecimal amount,
        BigDecimal balanceAfter,
        String description,
        long createdAt
) {
}
