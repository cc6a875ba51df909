/*
 * Schema step version 10 that creates the ticket table and its message table, then four indexes.
 * Tables use IF NOT EXISTS, and each index goes through index, which skips names the driver's
 * index metadata already reports. Applying the step twice therefore leaves the schema unchanged.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import vrx.nexcore.database.DatabaseDialect;

public final class TicketsMigration implements DatabaseMigration {
  @Override public int version() { return 10; }
  @Override public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
    // SQLite gets INTEGER PRIMARY KEY AUTOINCREMENT, other dialects BIGINT AUTO_INCREMENT; both
    // tables use this id column.
    String id = dialect == DatabaseDialect.SQLITE ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGINT PRIMARY KEY AUTO_INCREMENT";
    try (Statement statement = connection.createStatement()) {
      // support_tickets must be created first because support_ticket_messages declares a foreign
      // key to its id with ON DELETE CASCADE.
      statement.executeUpdate("CREATE TABLE IF NOT EXISTS support_tickets (id " + id + ",player_uuid VARCHAR(36) NOT NULL,player_name VARCHAR(64) NOT NULL,status VARCHAR(16) NOT NULL,assigned_staff_uuid VARCHAR(36) NULL,assigned_staff_name VARCHAR(64) NULL,created_at BIGINT NOT NULL,updated_at BIGINT NOT NULL,closed_at BIGINT NULL)");
      statement.executeUpdate("CREATE TABLE IF NOT EXISTS support_ticket_messages (id " + id + ",ticket_id BIGINT NOT NULL,author_uuid VARCHAR(36) NOT NULL,author_name VARCHAR(64) NOT NULL,is_staff INTEGER NOT NULL,message TEXT NOT NULL,created_at BIGINT NOT NULL,FOREIGN KEY(ticket_id) REFERENCES support_tickets(id) ON DELETE CASCADE)");
    }
    // The ticket indexes lead with player_uuid, status and assigned_staff_uuid for ticket lookups;
    // the message index orders by ticket_id and then created_at to fetch a ticket's messages in
    // time order.
    index(connection,"support_tickets","idx_tickets_player_status","player_uuid,status"); index(connection,"support_tickets","idx_tickets_status_updated","status,updated_at"); index(connection,"support_tickets","idx_tickets_staff_status","assigned_staff_uuid,status"); index(connection,"support_ticket_messages","idx_ticket_messages_ticket_created","ticket_id,created_at");
  }
  // Creates the index only if no index with that name exists on the table yet.
  private void index(Connection c, String t, String n, String cols) throws SQLException { try (ResultSet rs=c.getMetaData().getIndexInfo(null,null,t,false,false)) { while(rs.next()) { String name=rs.getString("INDEX_NAME"); if(name!=null&&name.equalsIgnoreCase(n)) return; } } try (Statement s=c.createStatement()) { s.executeUpdate("CREATE INDEX "+n+" ON "+t+"("+cols+")"); } }
}
