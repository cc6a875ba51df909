/*
 * Stores spawn points in spawn_locations, keyed by scope_key, through DatabaseManager callbacks
 * that return CompletableFutures. findAll returns every scope sorted by key. save upserts one
 * scope, choosing the SQLite or ON DUPLICATE KEY form from the manager's dialect. Rows are mapped
 * by read().
 */
package vrx.nexcore.database.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseDialect;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.SpawnDto;

/** Spawn locations keyed by scope: "global" or "world:" plus the world name. */
public final class SpawnRepository {
    /**
     * Used both as the select list and as the insert column list, so save must bind its eight
     * parameters in exactly this order.
     */
    private static final String COLUMNS = "scope_key,world,x,y,z,yaw,pitch,updated_at";

    private final DatabaseManager database;

    public SpawnRepository(DatabaseManager database) {
        this.database = database;
    }

    /**
     * The statement and result set share one try block, and both close after the loop. An empty
     * table gives an empty list.
     */
    public CompletableFuture<List<SpawnDto>> findAll() {
        return database.query(connection -> {
            List<SpawnDto> spawns = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement("SELECT " + COLUMNS + " FROM spawn_locations ORDER BY scope_key ASC");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) spawns.add(read(rs));
            }
            return List.copyOf(spawns);
        });
    }

    /**
     * scope_key is the conflict target. Saving a scope that already exists replaces world,
     * coordinates, angles and updated_at, so unlike homes the timestamp is overwritten too.
     */
    public CompletableFuture<Void> save(SpawnDto spawn) {
        return database.execute(connection -> {
            String sql = database.dialect() == DatabaseDialect.SQLITE
                    ? "INSERT INTO spawn_locations(" + COLUMNS + ") VALUES(?,?,?,?,?,?,?,?) ON CONFLICT(scope_key) DO UPDATE SET world=excluded.world,x=excluded.x,y=excluded.y,z=excluded.z,yaw=excluded.yaw,pitch=excluded.pitch,updated_at=excluded.updated_at"
                    : "INSERT INTO spawn_locations(" + COLUMNS + ") VALUES(?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE world=VALUES(world),x=VALUES(x),y=VALUES(y),z=VALUES(z),yaw=VALUES(yaw),pitch=VALUES(pitch),updated_at=VALUES(updated_at)";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, spawn.scopeKey());
                ps.setString(2, spawn.world());
                ps.setDouble(3, spawn.x());
                ps.setDouble(4, spawn.y());
                ps.setDouble(5, spawn.z());
                ps.setFloat(6, spawn.yaw());
                ps.setFloat(7, spawn.pitch());
                ps.setLong(8, spawn.updatedAt());
                ps.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Columns are read by name, so they do not depend on the order in COLUMNS.
     */
    private SpawnDto read(ResultSet rs) throws SQLException {
        return new SpawnDto(rs.getString("scope_key"), rs.getString("world"), rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                rs.getFloat("yaw"), rs.getFloat("pitch"), rs.getLong("updated_at"));
    }
}
