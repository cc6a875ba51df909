package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

import vrx.nexcore.database.DatabaseDialect;

/** One schema step; SchemaMigrator applies it once its version is above the stored schema version. */
public interface DatabaseMigration {
    int version();

    void apply(Connection connection, DatabaseDialect dialect) throws SQLException;
}
