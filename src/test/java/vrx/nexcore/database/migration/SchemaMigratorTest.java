/*
 * Builds the full schema on SQLite and on MariaDB through TestStorage, snapshots it as text, and
 * checks that running SchemaMigrator again leaves the snapshot unchanged. Each test opens a
 * TestStorage in the JUnit temp folder and hands its DatabaseManager to
 * assertCompleteAndRerunnable. That method takes a snapshot through describe, checks the expected
 * tables, the economy_accounts.revision column and version 24, then reruns the migrator twice:
 * once as is and once after resetting schema_version to 0. describe reads JDBC metadata into a
 * sorted set, so the comparison does not depend on the order in which the driver lists tables,
 * columns or indexes.
 */
package vrx.nexcore.database.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.TestStorage;

class SchemaMigratorTest {
    /** The tables the repositories use that the first-commit migrations did not create. */
    private static final List<String> TABLES = List.of("players", "player_settings", "homes", "economy_accounts",
            "economy_transactions", "bank_accounts", "transactions", "banking_interest_runs", "kits", "kit_claims",
            "jail_locations", "jailed_players", "staff_notes", "network_broadcasts", "maintenance_state", "analytics_daily",
            "analytics_player_daily", "analytics_command_daily", "analytics_unique_players", "daily_reward_state",
            "daily_reward_claims", "cooldowns");

    /**
     * JUnit creates a fresh directory for each test, and the test passes it to TestStorage.
     */
    @TempDir
    Path folder;

    @Test
    void buildsTheSchemaOnSqliteAndRerunsWithoutChanges() throws Exception {
        // try-with-resources closes the TestStorage after the assertions, even when one of them
        // fails.
        try (TestStorage storage = TestStorage.sqlite(folder)) {
            assertCompleteAndRerunnable(storage.database());
        }
    }

    @Test
    void buildsTheSchemaOnMariaDbAndRerunsWithoutChanges() throws Exception {
        try (TestStorage storage = TestStorage.mariaDb(folder)) {
            assertCompleteAndRerunnable(storage.database());
        }
    }

    /**
     * Takes one snapshot and checks it, then compares it with the snapshots taken after two more
     * migrator runs; all three must be equal strings.
     */
    private static void assertCompleteAndRerunnable(DatabaseManager database) {
        String built = database.query(SchemaMigratorTest::describe).join();
        for (String table : TABLES) {
            // The leading newline ties the name to the start of a line, so "transactions" is not
            // satisfied by the line of economy_transactions; the trailing dot stops the match at
            // the end of the table name.
            assertTrue(built.contains("\n" + table + "."), "missing table " + table);
        }
        // The trailing space ends the column name, so only a column named exactly revision
        // matches, whatever its type.
        assertTrue(built.contains("\neconomy_accounts.revision "), "missing economy_accounts.revision");
        // The version is the first line of the snapshot, and a failure message shows that line.
        assertTrue(built.startsWith("version=24\n"), built.lines().findFirst().orElse(""));

        // Reruns with the stored version untouched; the snapshot taken next must match the first
        // one exactly.
        database.execute(connection -> migrate(connection, database, false)).join();
        assertEquals(built, database.query(SchemaMigratorTest::describe).join(), "a second run changed the schema");
        // Every migration applied again to the finished schema, as after a lost schema_version row.
        database.execute(connection -> migrate(connection, database, true)).join();
        // The version line is part of the snapshot, so equality here also requires the replayed
        // migrations to leave schema_version at 24 again.
        assertEquals(built, database.query(SchemaMigratorTest::describe).join(), "re-applied migrations changed the schema");
    }

    /**
     * Returns a null Void so that it fits the callback passed to database.execute; with
     * fromScratch set, it first resets schema_version so that the migrator replays its migrations
     * over the existing tables.
     */
    private static Void migrate(Connection connection, DatabaseManager database, boolean fromScratch) throws SQLException {
        if (fromScratch) {
            try (Statement statement = connection.createStatement()) {
                // There is no WHERE clause, so every row of schema_version gets version 0.
                statement.executeUpdate("UPDATE schema_version SET version=0");
            }
        }
        // Uses the database's own dialect, so the same steps drive both the SQLite and the MariaDB
        // SQL.
        new SchemaMigrator().migrate(connection, database.dialect());
        return null;
    }

    /** Version, then one sorted line per column ("table.column TYPE NULL|NOT NULL") and per index ("table#index"). */
    private static String describe(Connection connection) throws SQLException {
        // Passing the current catalog limits every metadata lookup below to the connection's own
        // database.
        DatabaseMetaData meta = connection.getMetaData();
        String catalog = connection.getCatalog();
        List<String> tables = new ArrayList<>();
        // Only entries of type TABLE are collected, so views and system tables are left out.
        try (ResultSet rs = meta.getTables(catalog, null, "%", new String[] {"TABLE"})) {
            while (rs.next()) tables.add(rs.getString("TABLE_NAME"));
        }
        // The TreeSet sorts the lines and drops duplicates; for example, an index that
        // getIndexInfo reports once per covered column still becomes a single table#index line.
        TreeSet<String> lines = new TreeSet<>();
        for (String table : tables) {
            try (ResultSet rs = meta.getColumns(catalog, null, table, "%")) {
                while (rs.next()) {
                    // Only columnNoNulls prints NOT NULL; columnNullableUnknown is printed as
                    // NULL, like a nullable column.
                    lines.add(table + "." + rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME")
                            + (rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? " NOT NULL" : " NULL"));
                }
            }
            // unique=false returns every index, not only the unique ones, and approximate=false
            // asks the driver for exact data.
            try (ResultSet rs = meta.getIndexInfo(catalog, null, table, false, false)) {
                while (rs.next()) {
                    // Rows with a null INDEX_NAME, such as table statistic rows, are skipped.
                    if (rs.getString("INDEX_NAME") != null) lines.add(table + "#" + rs.getString("INDEX_NAME"));
                }
            }
        }
        int version;
        // The version comes from a plain query rather than from metadata; if the table is empty
        // the result is -1, which fails the version=24 check.
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT version FROM schema_version")) {
            version = rs.next() ? rs.getInt(1) : -1;
        }
        return "version=" + version + "\n" + String.join("\n", lines);
    }
}
