/*
 * Schema step numbered 18 that creates two tables for playtime rewards. One table holds a single
 * row of accumulated active milliseconds per player. The other holds one row per claimed milestone
 * occurrence. After both tables exist, hasIndex checks the metadata, and the player index on the
 * claims table is created only when it is absent.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import vrx.nexcore.database.DatabaseDialect;

public final class PlaytimeRewardsMigration implements DatabaseMigration {
    @Override
    public int version() {
        return 18;
    }

    @Override
    public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS playtime_reward_progress (player_uuid VARCHAR(36) PRIMARY KEY, active_ms BIGINT NOT NULL DEFAULT 0, updated_at BIGINT NOT NULL)");
            // The primary key (player_uuid, milestone_id, occurrence) lets one milestone be
            // claimed several times under different occurrence numbers, while a second insert of
            // the same occurrence is rejected.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS playtime_reward_claims (player_uuid VARCHAR(36) NOT NULL, milestone_id VARCHAR(96) NOT NULL, occurrence INTEGER NOT NULL, claimed_at BIGINT NOT NULL, PRIMARY KEY(player_uuid,milestone_id,occurrence))");
        }
        if (!hasIndex(connection, "playtime_reward_claims", "idx_playtime_reward_claims_player")) {
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("CREATE INDEX idx_playtime_reward_claims_player ON playtime_reward_claims(player_uuid)");
            }
        }
    }

    /**
     * Returns true on the first case-insensitive name match. Null index names, which JDBC reports
     * for table-statistics rows, are skipped. Returns false after the last row.
     */
    private boolean hasIndex(Connection connection, String table, String index) throws SQLException {
        try (ResultSet result = connection.getMetaData().getIndexInfo(null, null, table, false, false)) {
            while (result.next()) {
                String name = result.getString("INDEX_NAME");
                if (name != null && name.equalsIgnoreCase(index)) {
                    return true;
                }
            }
            return false;
        }
    }
}
