/*
 * Writes entries to the transactions ledger table and reads a player's recent entries back as
 * TransactionDto records. insert binds each DTO field, writing SQL NULL for a missing player UUID
 * or account id, and returns the generated row id. recentForPlayer returns one player's rows
 * newest first, with the row count clamped before the query runs. Both go through the database
 * manager, insert through execute and reads through query.
 */
package vrx.nexcore.database.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.TransactionDto;

public final class TransactionRepository {

    private final DatabaseManager database;

    public TransactionRepository(DatabaseManager database) {
        this.database = database;
    }

    /**
     * The future yields 0 when the driver returns no generated key. Amounts and balances are bound
     * as BigDecimal, so no floating-point rounding occurs.
     */
    public CompletableFuture<Long> insert(TransactionDto transaction) {
        return database.execute(connection -> {
            String sql = "INSERT INTO transactions(player_uuid,account_type,account_id,transaction_type,amount,balance_after,description,created_at) VALUES(?,?,?,?,?,?,?,?)";
            try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                // setNull with an explicit SQL type stores a real NULL rather than a string or
                // zero.
                if (transaction.playerUuid() == null) statement.setNull(1, Types.VARCHAR);
                else statement.setString(1, transaction.playerUuid().toString());

                statement.setString(2, transaction.accountType());

                if (transaction.accountId() == null) statement.setNull(3, Types.BIGINT);
                else statement.setLong(3, transaction.accountId());

                statement.setString(4, transaction.transactionType());
                statement.setBigDecimal(5, transaction.amount());
                statement.setBigDecimal(6, transaction.balanceAfter());
                statement.setString(7, transaction.description());
                statement.setLong(8, transaction.createdAt());
                statement.executeUpdate();

                try (ResultSet result = statement.getGeneratedKeys()) {
                    return result.next() ? result.getLong(1) : 0L;
                }
            }
        });
    }

    public CompletableFuture<List<TransactionDto>> recentForPlayer(UUID uuid, int limit) {
        // Clamps the limit to between 1 and 500: 0 becomes 1, 1000 becomes 500 and 20 stays 20.
        int safeLimit = Math.max(1, Math.min(limit, 500));
        return database.query(connection -> {
            List<TransactionDto> transactions = new ArrayList<>();
            String sql = "SELECT id,player_uuid,account_type,account_id,transaction_type,amount,balance_after,description,created_at FROM transactions WHERE player_uuid=? ORDER BY created_at DESC LIMIT ?";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, uuid.toString());
                statement.setInt(2, safeLimit);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        // Reading account_id through getObject keeps SQL NULL as null, where
                        // getLong would give 0. Casting to Number accepts whichever integer class
                        // the driver returns.
                        Number accountNumber = (Number) result.getObject("account_id");
                        Long accountId = accountNumber == null ? null : accountNumber.longValue();
                        transactions.add(new TransactionDto(
                                result.getLong("id"),
                                UUID.fromString(result.getString("player_uuid")),
                                result.getString("account_type"),
                                accountId,
                                result.getString("transaction_type"),
                                result.getBigDecimal("amount"),
                                result.getBigDecimal("balance_after"),
                                result.getString("description"),
                                result.getLong("created_at")
                        ));
                    }
                }
            }
            // List.copyOf hands callers an unmodifiable list.
            return List.copyOf(transactions);
        });
    }
}
