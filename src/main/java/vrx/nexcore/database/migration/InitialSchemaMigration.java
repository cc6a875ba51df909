/*
 * Creates the base tables at schema version 1: players keyed by UUID with first-seen and last-seen
 * times, per-player key/value settings, and homes with coordinates, yaw and pitch.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

import vrx.nexcore.database.DatabaseDialect;

/** Schema version 1: players, their settings and homes. */
public final class InitialSchemaMigration implements DatabaseMigration {
    @Override
    public int version() {
        return 1;
    }

    @Override
    public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        String id = dialect.autoIncrementPrimaryKey();
        // homes gets a dialect-specific auto-increment id and also UNIQUE(player_uuid,name).
        // HomeRepository's upsert uses that unique pair as its conflict target.
        MigrationSupport.execute(connection,
                "CREATE TABLE IF NOT EXISTS players (uuid VARCHAR(36) PRIMARY KEY,name VARCHAR(64) NOT NULL,first_seen BIGINT NOT NULL,last_seen BIGINT NOT NULL)",
                "CREATE TABLE IF NOT EXISTS player_settings (player_uuid VARCHAR(36) NOT NULL,setting_key VARCHAR(128) NOT NULL,setting_value TEXT NOT NULL,updated_at BIGINT NOT NULL,PRIMARY KEY(player_uuid,setting_key))",
                "CREATE TABLE IF NOT EXISTS homes (id " + id + ",player_uuid VARCHAR(36) NOT NULL,name VARCHAR(64) NOT NULL,world VARCHAR(128) NOT NULL,x DOUBLE NOT NULL,y DOUBLE NOT NULL,z DOUBLE NOT NULL,yaw REAL NOT NULL,pitch REAL NOT NULL,created_at BIGINT NOT NULL,UNIQUE(player_uuid,name))");
        // The name index supports lookups by player name, and the last_seen index supports
        // time-ordered queries over players.
        MigrationSupport.createIndex(connection, "players", "idx_players_name", "name");
        MigrationSupport.createIndex(connection, "players", "idx_players_last_seen", "last_seen");
    }
}
