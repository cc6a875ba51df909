/*
 * A unit of database work that receives a borrowed connection and may throw SQLException.
 */
package vrx.nexcore.database;

import java.sql.Connection;
import java.sql.SQLException;

@FunctionalInterface
public interface SqlFunction<T> {
    T apply(Connection connection) throws SQLException;
}
