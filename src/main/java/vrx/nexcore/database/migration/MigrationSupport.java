/*
 * Holds the shared helpers the migration steps call. execute runs its statements in order on one
 * shared Statement, and the first SQLException stops the rest and propagates to the migration
 * step. The index and column helpers check JDBC metadata before issuing DDL.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Re-runnable schema helpers: they look in the connection's current catalog before changing anything. */
final class MigrationSupport {
    private MigrationSupport() {
    }

    static void execute(Connection connection, String... statements) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.executeUpdate(sql);
            }
        }
    }

    static void createIndex(Connection connection, String table, String index, String columns) throws SQLException {
        // Passing unique=false lists non-unique indexes too, and the null schema means the schema
        // does not narrow the search. Names are compared ignoring case because the database may
        // report them in a different case.
        try (ResultSet result = connection.getMetaData().getIndexInfo(connection.getCatalog(), null, table, false, false)) {
            while (result.next()) {
                String name = result.getString("INDEX_NAME");
                if (name != null && name.equalsIgnoreCase(index)) {
                    return;
                }
            }
        }
        execute(connection, "CREATE INDEX " + index + " ON " + table + "(" + columns + ")");
    }

    static void addColumnIfMissing(Connection connection, String table, String column, String definition) throws SQLException {
        // Any row returned for this table and column in the current catalog counts as the column
        // already existing, and the ALTER is skipped.
        try (ResultSet columns = connection.getMetaData().getColumns(connection.getCatalog(), null, table, column)) {
            if (columns.next()) {
                return;
            }
        }
        execute(connection, "ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
    }
}
