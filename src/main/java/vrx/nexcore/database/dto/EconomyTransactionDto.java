/*
 * One economy transfer between a sender and a receiver, with amount, tax, type, reason and
 * creation time, keyed by a transaction UUID.
 */
package vrx.nexcore.database.dto;

import java.math.BigDecimal;
import java.util.UUID;

public record EconomyTransactionDto(
        UUID transactionId,
        UUID senderUuid,
        UUID receiverUuid,
        BigDecimal amount,
        BigDecimal tax,
        String type,
        String reason,
        long createdAt
) {
}
