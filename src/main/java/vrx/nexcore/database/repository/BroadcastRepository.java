/*
 * Stores network broadcast rows and reads them back, running each query as a callback handed to
 * DatabaseManager and returning its future. publish inserts a row and yields its generated id.
 * latestId yields the highest id, or 0 when the table is empty. findAfter pages forward from a
 * given id, so a caller can start from latestId and pass the last id it read into the next
 * findAfter call.
 */
package vrx.nexcore.database.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.NetworkBroadcastDto;

public final class BroadcastRepository {

    /**
     * Every method runs its SQL through this manager, passing a callback that receives a
     * Connection.
     */
    private final DatabaseManager database;

    public BroadcastRepository(DatabaseManager database) {
        this.database = database;
    }

    /**
     * The arguments bind in order to placeholders 1 to 9, with the last two bound as longs, and
     * the future yields the id the database generated for the new row.
     */
    public CompletableFuture<Long> publish(String sourceServer, String sourceInstance, String outputType,
            String message, String subtitle, String world, String sound, long durationMillis, long createdAt) {

        return database.execute(connection -> {
            String sql =
                    "INSERT INTO network_broadcasts("
                            + "source_server,source_instance,output_type,message,subtitle,"
                            + "world_name,sound,duration_ms,created_at"
                            + ") VALUES(?,?,?,?,?,?,?,?,?)";

            try (PreparedStatement statement =
                    connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                statement.setString(1, sourceServer);
                statement.setString(2, sourceInstance);
                statement.setString(3, outputType);
                statement.setString(4, message);
                statement.setString(5, subtitle);
                statement.setString(6, world);
                statement.setString(7, sound);
                statement.setLong(8, durationMillis);
                statement.setLong(9, createdAt);
                statement.executeUpdate();

                try (ResultSet keys = statement.getGeneratedKeys()) {
                    // If the driver returns no key row, the callback throws instead of producing
                    // an id.
                    if (!keys.next()) {
                        throw new SQLException("No network broadcast ID returned.");
                    }

                    return keys.getLong(1);
                }
            }
        });
    }

    public CompletableFuture<Long> latestId() {
        return database.query(connection -> {
            try (Statement statement = connection.createStatement();
                    ResultSet result = statement.executeQuery(
                            "SELECT COALESCE(MAX(id),0) FROM network_broadcasts")) {
                // COALESCE turns the NULL that MAX gives on an empty table into 0, and a missing
                // row also falls back to 0.
                return result.next() ? result.getLong(1) : 0L;
            }
        });
    }

    public CompletableFuture<List<NetworkBroadcastDto>> findAfter(long id, int limit) {
        return database.query(connection -> {
            List<NetworkBroadcastDto> rows = new ArrayList<>();
            // The strict id>? excludes the id passed in, and ascending order makes the last
            // returned row's id the next cursor.
            String sql =
                    "SELECT * FROM network_broadcasts "
                            + "WHERE id>? ORDER BY id ASC LIMIT ?";

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setLong(1, id);
                // Clamps the limit to 1..500, so 0 becomes 1, 1000 becomes 500 and 50 stays 50.
                statement.setInt(2, Math.max(1, Math.min(500, limit)));

                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        rows.add(read(result));
                    }
                }
            }

            return rows;
        });
    }

    /**
     * Reads the current row by column name, so it must be called only after next() has returned
     * true.
     */
    private NetworkBroadcastDto read(ResultSet result) throws SQLException {
        return new NetworkBroadcastDto(
                result.getLong("id"),
                result.getString("source_server"),
                result.getString("source_instance"),
                result.getString("output_type"),
                result.getString("message"),
                result.getString("subtitle"),
                result.getString("world_name"),
                result.getString("sound"),
                result.getLong("duration_ms"),
                result.getLong("created_at")
        );
    }
}
