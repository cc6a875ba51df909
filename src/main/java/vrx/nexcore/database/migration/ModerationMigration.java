/*
 * Creates the moderation tables at schema version 8. They hold named jail locations, one row per
 * jailed player with an optional release time, release location and jailer, and staff notes with
 * an auto-increment id.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

import vrx.nexcore.database.DatabaseDialect;

/** Schema version 8: jails, jailed players and staff notes. */
public final class ModerationMigration implements DatabaseMigration {
    @Override
    public int version() {
        return 8;
    }

    @Override
    public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        // jailed_players uses player_uuid as its primary key, so a player is in at most one jail
        // at a time. All release_* columns are nullable, so a jailing may carry no release point.
        MigrationSupport.execute(connection,
                "CREATE TABLE IF NOT EXISTS jail_locations (name VARCHAR(64) PRIMARY KEY,world VARCHAR(128) NOT NULL,x DOUBLE NOT NULL,y DOUBLE NOT NULL,z DOUBLE NOT NULL,yaw REAL NOT NULL,pitch REAL NOT NULL)",
                "CREATE TABLE IF NOT EXISTS jailed_players (player_uuid VARCHAR(36) PRIMARY KEY,jail_name VARCHAR(64) NOT NULL,jailed_at BIGINT NOT NULL,release_at BIGINT NULL,release_world VARCHAR(128) NULL,release_x DOUBLE NULL,release_y DOUBLE NULL,release_z DOUBLE NULL,release_yaw REAL NULL,release_pitch REAL NULL,jailed_by VARCHAR(36) NULL)",
                "CREATE TABLE IF NOT EXISTS staff_notes (id " + dialect.autoIncrementPrimaryKey() + ",player_uuid VARCHAR(36) NOT NULL,author_uuid VARCHAR(36) NULL,author_name VARCHAR(64) NOT NULL,note TEXT NOT NULL,created_at BIGINT NOT NULL)");
        // Serves one player's notes in creation-time order.
        MigrationSupport.createIndex(connection, "staff_notes", "idx_staff_notes_player", "player_uuid,created_at");
    }
}
