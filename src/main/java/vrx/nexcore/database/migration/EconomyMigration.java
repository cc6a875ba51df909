/*
 * Creates the economy tables at schema version 4. economy_accounts holds one balance row per
 * player UUID. economy_transactions is a ledger keyed by a 36-character transaction id, where
 * sender or receiver may be null, tax defaults to 0 and reason defaults to an empty string.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

import vrx.nexcore.database.DatabaseDialect;

/** Schema version 4: economy accounts and their ledger. */
public final class EconomyMigration implements DatabaseMigration {
    @Override
    public int version() {
        return 4;
    }

    @Override
    public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        MigrationSupport.execute(connection,
                "CREATE TABLE IF NOT EXISTS economy_accounts (player_uuid VARCHAR(36) PRIMARY KEY,balance DECIMAL(19,4) NOT NULL DEFAULT 0,updated_at BIGINT NOT NULL)",
                "CREATE TABLE IF NOT EXISTS economy_transactions (transaction_id VARCHAR(36) PRIMARY KEY,sender_uuid VARCHAR(36) NULL,receiver_uuid VARCHAR(36) NULL,amount DECIMAL(19,4) NOT NULL,tax DECIMAL(19,4) NOT NULL DEFAULT 0,transaction_type VARCHAR(32) NOT NULL,reason VARCHAR(255) NOT NULL DEFAULT '',created_at BIGINT NOT NULL)");
        // Lets queries that filter or order by balance use an index.
        MigrationSupport.createIndex(connection, "economy_accounts", "idx_economy_accounts_balance", "balance");
        // The sender and receiver indexes each pair that party with created_at, so one player's
        // history can be read in time order from either side of a transfer.
        MigrationSupport.createIndex(connection, "economy_transactions", "idx_economy_tx_sender", "sender_uuid,created_at");
        MigrationSupport.createIndex(connection, "economy_transactions", "idx_economy_tx_receiver", "receiver_uuid,created_at");
        MigrationSupport.createIndex(connection, "economy_transactions", "idx_economy_tx_created", "created_at");
    }
}
