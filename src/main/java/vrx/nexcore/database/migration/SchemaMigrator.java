/*
 * Brings a database schema up to date by running each registered migration whose number is above
 * the one stored in the schema_version table. migrate turns off auto-commit, makes sure the
 * version table has its row and reads the stored number. It then applies the pending migrations in
 * ascending number order, records each number after its step, and commits once. Any SQLException
 * rolls the run back and is rethrown, and the caller's auto-commit setting is restored either way.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.List;

import vrx.nexcore.database.DatabaseDialect;

public final class SchemaMigrator {
    /**
     * List order does not matter because migrate sorts by version. A migration numbered at or
     * below the stored version is never applied again.
     */
    private final List<DatabaseMigration> migrations = List.of(new InitialSchemaMigration(), new WarpsMigration(), new SpawnMigration(), new EconomyMigration(), new BankingMigration(), new KitsMigration(), new NicknamesMigration(), new ModerationMigration(), new ReportsMigration(), new TicketsMigration(), new ProfilesMigration(), new BroadcastsMigration(), new MaintenanceMigration(), new RulesMigration(), new ProfilePrivacyMigration(), new AnalyticsMigration(), new DailyRewardsMigration(), new PlaytimeRewardsMigration(), new CooldownsMigration(), new ModerationPunishmentsMigration(), new EconomyRevisionMigration(), new ReportActionLinksMigration(), new PermissionsMigration(), new SupportWorkflowMigration());
    public void migrate(Connection connection, DatabaseDialect dialect) throws SQLException {
        boolean oldAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            ensureVersionTable(connection);
            int current = currentVersion(connection);
            for (DatabaseMigration migration : migrations.stream().sorted(Comparator.comparingInt(DatabaseMigration::version)).toList()) {
                // Example: with a stored version of 15, every migration numbered up to 15 is
                // skipped and 18, 20 and so on run. A fresh database starts at 0 and runs them
                // all.
                if (migration.version() <= current) continue;
                migration.apply(connection, dialect);
                setVersion(connection, migration.version());
            }
            connection.commit();
        } catch (SQLException ex) { connection.rollback(); throw ex; } finally { connection.setAutoCommit(oldAutoCommit); }
    }
    /**
     * Seeds one row with version 0 only when the table is empty, so setVersion's UPDATE, which has
     * no WHERE clause, always finds a row to change.
     */
    private void ensureVersionTable(Connection c) throws SQLException { try (Statement s=c.createStatement()) { s.executeUpdate("CREATE TABLE IF NOT EXISTS schema_version (version INTEGER NOT NULL)"); } try (Statement s=c.createStatement(); ResultSet rs=s.executeQuery("SELECT COUNT(*) FROM schema_version")) { if(rs.next() && rs.getInt(1)==0) try (PreparedStatement p=c.prepareStatement("INSERT INTO schema_version(version) VALUES(?)")) { p.setInt(1,0); p.executeUpdate(); } } }
    /**
     * Returns 0 when the table has no row.
     */
    private int currentVersion(Connection c) throws SQLException { try (Statement s=c.createStatement(); ResultSet r=s.executeQuery("SELECT version FROM schema_version")) { return r.next()?r.getInt(1):0; } }
    private void setVersion(Connection c,int v) throws SQLException { try (PreparedStatement p=c.prepareStatement("UPDATE schema_version SET version=?")) { p.setInt(1,v); p.executeUpdate(); } }
}
