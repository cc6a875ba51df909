/*
 * Creates two tables at schema version 17. daily_reward_state holds one row per player with the
 * last login date, the last claim date and the current streak. daily_reward_claims allows at most
 * one claim per player per claim date through its composite primary key.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

import vrx.nexcore.database.DatabaseDialect;

/** Schema version 17: daily reward streaks and claims. */
public final class DailyRewardsMigration implements DatabaseMigration {
    @Override
    public int version() {
        return 17;
    }

    @Override
    public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        MigrationSupport.execute(connection,
                "CREATE TABLE IF NOT EXISTS daily_reward_state (player_uuid VARCHAR(36) PRIMARY KEY,last_login_date VARCHAR(10) NULL,last_claim_date VARCHAR(10) NULL,streak INTEGER NOT NULL DEFAULT 0,updated_at BIGINT NOT NULL)",
                "CREATE TABLE IF NOT EXISTS daily_reward_claims (player_uuid VARCHAR(36) NOT NULL,claim_date VARCHAR(10) NOT NULL,reward_day INTEGER NOT NULL,claimed_at BIGINT NOT NULL,PRIMARY KEY(player_uuid,claim_date))");
    }
}
