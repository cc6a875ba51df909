/*
 * Schema step numbered 23 that creates five tables: permission groups, group inheritance links,
 * per-group permission nodes, user group membership and per-user permission nodes. It then adds
 * four indexes. Every table carries a revision column defaulting to 1. Tables are created with IF
 * NOT EXISTS and each index is created only after a metadata check, so the step can run against a
 * database that already holds some of these objects.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import vrx.nexcore.database.DatabaseDialect;

public final class PermissionsMigration implements DatabaseMigration { @Override public int version(){return 23;}
    @Override public void apply(Connection c, DatabaseDialect dialect) throws SQLException {
        // Only the node and membership tables use this surrogate auto-increment id; groups are
        // keyed by their VARCHAR id and parent links by the pair of group ids.
        String id = dialect==DatabaseDialect.SQLITE?"INTEGER PRIMARY KEY AUTOINCREMENT":"BIGINT PRIMARY KEY AUTO_INCREMENT";
        try(Statement s=c.createStatement()){
            s.executeUpdate("CREATE TABLE IF NOT EXISTS permission_groups (id VARCHAR(64) PRIMARY KEY, display_name VARCHAR(128) NOT NULL, description VARCHAR(512) NOT NULL DEFAULT '', prefix VARCHAR(256) NOT NULL DEFAULT '', suffix VARCHAR(256) NOT NULL DEFAULT '', color VARCHAR(32) NOT NULL DEFAULT '', weight INTEGER NOT NULL DEFAULT 0, priority INTEGER NOT NULL DEFAULT 0, default_group INTEGER NOT NULL DEFAULT 0, revision BIGINT NOT NULL DEFAULT 1)");
            // The composite primary key on (group_id, parent_id) rejects a duplicate parent link
            // for the same group. The separate parent_id index added below serves lookups in the
            // reverse direction, from parent to children.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS permission_group_parents (group_id VARCHAR(64) NOT NULL, parent_id VARCHAR(64) NOT NULL, revision BIGINT NOT NULL DEFAULT 1, PRIMARY KEY(group_id,parent_id))");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS permission_group_nodes (id "+id+", group_id VARCHAR(64) NOT NULL, permission VARCHAR(255) NOT NULL, state VARCHAR(16) NOT NULL, contexts VARCHAR(1024) NOT NULL DEFAULT '', expires_at BIGINT NULL, revision BIGINT NOT NULL DEFAULT 1)");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS permission_user_groups (id "+id+", user_uuid VARCHAR(36) NOT NULL, group_id VARCHAR(64) NOT NULL, primary_group INTEGER NOT NULL DEFAULT 0, expires_at BIGINT NULL, revision BIGINT NOT NULL DEFAULT 1)");
            // Apart from the surrogate id, the node and membership tables have no uniqueness
            // constraint, so the database itself does not stop the same permission or group from
            // being stored twice for one owner.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS permission_user_nodes (id "+id+", user_uuid VARCHAR(36) NOT NULL, permission VARCHAR(255) NOT NULL, state VARCHAR(16) NOT NULL, contexts VARCHAR(1024) NOT NULL DEFAULT '', expires_at BIGINT NULL, revision BIGINT NOT NULL DEFAULT 1)");
        }
        // Column lists are spliced verbatim into the CREATE INDEX text, so the space after each
        // comma is harmless.
        index(c,"permission_group_nodes","idx_permission_group_nodes_group","group_id, permission"); index(c,"permission_user_groups","idx_permission_user_groups_user","user_uuid, group_id"); index(c,"permission_user_nodes","idx_permission_user_nodes_user","user_uuid, permission"); index(c,"permission_group_parents","idx_permission_group_parents_parent","parent_id");
    }
    private void index(Connection c,String table,String index,String columns) throws SQLException { try(ResultSet r=c.getMetaData().getIndexInfo(null,null,table,false,false)){while(r.next()){String n=r.getString("INDEX_NAME"); if(n!=null&&n.equalsIgnoreCase(index)) return;}} try(Statement s=c.createStatement()){s.executeUpdate("CREATE INDEX "+index+" ON "+table+"("+columns+")");} }
}
