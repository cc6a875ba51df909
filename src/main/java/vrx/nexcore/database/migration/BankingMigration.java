/*
 * Adds the banking tables at schema version 5. The auto-increment key syntax comes from the
 * dialect, so the same statements work with each dialect.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

import vrx.nexcore.database.DatabaseDialect;

/** Schema version 5: bank accounts, the shared transaction history and interest runs. */
public final class BankingMigration implements DatabaseMigration {
    @Override
    public int version() {
        return 5;
    }

    @Override
    public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        String id = dialect.autoIncrementPrimaryKey();
        // An owner can hold several accounts, but UNIQUE(player_uuid,name) allows only one per
        // name. In transactions, player_uuid and account_id may be null, and account_type says
        // which kind of account a row belongs to. banking_interest_runs keys each run by a string,
        // so a given run key can be stored only once.
        MigrationSupport.execute(connection,
                "CREATE TABLE IF NOT EXISTS bank_accounts (id " + id + ",player_uuid VARCHAR(36) NOT NULL,name VARCHAR(64) NOT NULL,balance DECIMAL(19,4) NOT NULL DEFAULT 0,created_at BIGINT NOT NULL,updated_at BIGINT NOT NULL,UNIQUE(player_uuid,name))",
                "CREATE TABLE IF NOT EXISTS transactions (id " + id + ",player_uuid VARCHAR(36) NULL,account_type VARCHAR(32) NOT NULL,account_id BIGINT NULL,transaction_type VARCHAR(32) NOT NULL,amount DECIMAL(19,4) NOT NULL,balance_after DECIMAL(19,4) NOT NULL,description TEXT NULL,created_at BIGINT NOT NULL)",
                "CREATE TABLE IF NOT EXISTS banking_interest_runs (run_key VARCHAR(128) PRIMARY KEY,applied_at BIGINT NOT NULL)");
        // Supports reading one player's history for one account type in time order. The created_at
        // index below serves scans over all rows by time.
        MigrationSupport.createIndex(connection, "transactions", "idx_transactions_player", "player_uuid,account_type,created_at");
        MigrationSupport.createIndex(connection, "transactions", "idx_transactions_created", "created_at");
    }
}
