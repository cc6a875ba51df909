/*
 * Creates the four daily analytics tables at schema version 16. Each is keyed by a day key of up
 * to ten characters plus the dimension being counted, so one row holds one counter per day. CREATE
 * TABLE IF NOT EXISTS and the index helper's existence check let the step run again without
 * failing on objects that already exist.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

import vrx.nexcore.database.DatabaseDialect;

/** Schema version 16: daily analytics counters. */
public final class AnalyticsMigration implements DatabaseMigration {
    @Override
    public int version() {
        return 16;
    }

    @Override
    public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        // The composite primary keys make each (day, server, metric), (day, player, metric), (day,
        // server, command) and (day, player) combination unique, so each key has a single row to
        // accumulate into. amount_value keeps four decimal places next to the count.
        MigrationSupport.execute(connection,
                "CREATE TABLE IF NOT EXISTS analytics_daily (day_key VARCHAR(10) NOT NULL,server_id VARCHAR(64) NOT NULL,metric VARCHAR(64) NOT NULL,count_value BIGINT NOT NULL DEFAULT 0,amount_value DECIMAL(30,4) NOT NULL DEFAULT 0,updated_at BIGINT NOT NULL,PRIMARY KEY(day_key,server_id,metric))",
                "CREATE TABLE IF NOT EXISTS analytics_player_daily (day_key VARCHAR(10) NOT NULL,player_uuid VARCHAR(36) NOT NULL,metric VARCHAR(64) NOT NULL,count_value BIGINT NOT NULL DEFAULT 0,updated_at BIGINT NOT NULL,PRIMARY KEY(day_key,player_uuid,metric))",
                "CREATE TABLE IF NOT EXISTS analytics_command_daily (day_key VARCHAR(10) NOT NULL,server_id VARCHAR(64) NOT NULL,command_name VARCHAR(128) NOT NULL,count_value BIGINT NOT NULL DEFAULT 0,updated_at BIGINT NOT NULL,PRIMARY KEY(day_key,server_id,command_name))",
                "CREATE TABLE IF NOT EXISTS analytics_unique_players (day_key VARCHAR(10) NOT NULL,player_uuid VARCHAR(36) NOT NULL,first_join INTEGER NOT NULL DEFAULT 0,first_seen_at BIGINT NOT NULL,PRIMARY KEY(day_key,player_uuid))");
        // The primary key leads with day_key, so this index serves lookups of one player's metrics
        // across all days.
        MigrationSupport.createIndex(connection, "analytics_player_daily", "idx_analytics_player_daily_player", "player_uuid,metric");
    }
}
