/*
 * Reads and writes the warps table through DatabaseManager callbacks that return
 * CompletableFutures. Lookups and deletes compare names through LOWER() on both sides, while save
 * upserts on the name column itself. save picks SQLite or ON DUPLICATE KEY syntax from the
 * manager's dialect. Rows are mapped by read(), and lists come back as unmodifiable copies.
 */
package vrx.nexcore.database.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseDialect;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.WarpDto;

/** Warps table access; names are matched case-insensitively. */
public final class WarpRepository {
    /**
     * Serves as both the select list and the insert column list. save binds its fourteen
     * parameters in this order, so adding a column means changing both this string and the
     * bindings.
     */
    private static final String COLUMNS = "name,world,x,y,z,yaw,pitch,category,icon,description,protected,cost,sort_order,updated_at";

    private final DatabaseManager database;

    public WarpRepository(DatabaseManager database) {
        this.database = database;
    }

    /**
     * Warps with equal sort_order fall back to name order, which keeps the listing stable.
     */
    public CompletableFuture<List<WarpDto>> findAll() {
        return database.query(connection -> {
            List<WarpDto> warps = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement("SELECT " + COLUMNS + " FROM warps ORDER BY sort_order ASC,name ASC");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) warps.add(read(rs));
            }
            return List.copyOf(warps);
        });
    }

    /**
     * Because both sides are lowered, "Spawn" finds a row stored as "spawn". If several stored
     * names differ only in case, only the first row returned is used.
     */
    public CompletableFuture<Optional<WarpDto>> findByName(String name) {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("SELECT " + COLUMNS + " FROM warps WHERE LOWER(name)=LOWER(?)")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(read(rs)) : Optional.empty();
                }
            }
        });
    }

    /**
     * The conflict target is the stored name under the database's own comparison rules, not
     * LOWER(name). On conflict every column except name is replaced, including updated_at.
     */
    public CompletableFuture<Void> save(WarpDto warp) {
        return database.execute(connection -> {
            String sql = database.dialect() == DatabaseDialect.SQLITE
                    ? "INSERT INTO warps(" + COLUMNS + ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(name) DO UPDATE SET world=excluded.world,x=excluded.x,y=excluded.y,z=excluded.z,yaw=excluded.yaw,pitch=excluded.pitch,category=excluded.category,icon=excluded.icon,description=excluded.description,protected=excluded.protected,cost=excluded.cost,sort_order=excluded.sort_order,updated_at=excluded.updated_at"
                    : "INSERT INTO warps(" + COLUMNS + ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE world=VALUES(world),x=VALUES(x),y=VALUES(y),z=VALUES(z),yaw=VALUES(yaw),pitch=VALUES(pitch),category=VALUES(category),icon=VALUES(icon),description=VALUES(description),protected=VALUES(protected),cost=VALUES(cost),sort_order=VALUES(sort_order),updated_at=VALUES(updated_at)";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, warp.name());
                ps.setString(2, warp.world());
                ps.setDouble(3, warp.x());
                ps.setDouble(4, warp.y());
                ps.setDouble(5, warp.z());
                ps.setFloat(6, warp.yaw());
                ps.setFloat(7, warp.pitch());
                ps.setString(8, warp.category());
                ps.setString(9, warp.icon());
                ps.setString(10, warp.description());
                // protectedWarp() fills the column named protected. cost is bound as a BigDecimal,
                // so its exact decimal value reaches the driver.
                ps.setBoolean(11, warp.protectedWarp());
                ps.setBigDecimal(12, warp.cost());
                ps.setInt(13, warp.sortOrder());
                ps.setLong(14, warp.updatedAt());
                ps.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Completes with true when at least one row matched case-insensitively. Every row whose name
     * differs only in case is removed.
     */
    public CompletableFuture<Boolean> delete(String name) {
        return database.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM warps WHERE LOWER(name)=LOWER(?)")) {
                ps.setString(1, name);
                return ps.executeUpdate() > 0;
            }
        });
    }

    /**
     * Columns are read by name, and getBigDecimal returns null when the stored cost is SQL NULL.
     */
    private WarpDto read(ResultSet rs) throws SQLException {
        return new WarpDto(rs.getString("name"), rs.getString("world"), rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                rs.getFloat("yaw"), rs.getFloat("pitch"), rs.getString("category"), rs.getString("icon"), rs.getString("description"),
                rs.getBoolean("protected"), rs.getBigDecimal("cost"), rs.getInt("sort_order"), rs.getLong("updated_at"));
    }
}
