/*
 * Reads and writes the homes table through DatabaseManager. The manager's query and execute
 * methods take a connection callback and hand back a CompletableFuture, so callers chain on each
 * result. All rows are mapped to HomeDto by read(), and lists are returned as unmodifiable copies.
 * save picks SQLite's ON CONFLICT form or the ON DUPLICATE KEY form from the manager's dialect.
 */
package vrx.nexcore.database.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseDialect;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.HomeDto;

/** Homes table access; a player's home names are unique, so saving an existing name moves that home. */
public final class HomeRepository {
    /**
     * read() looks columns up by name, so this list only has to contain every column read() asks
     * for; their order does not matter.
     */
    private static final String COLUMNS = "id,player_uuid,name,world,x,y,z,yaw,pitch,created_at";

    private final DatabaseManager database;

    public HomeRepository(DatabaseManager database) {
        this.database = database;
    }

    /**
     * Rows come back ordered by name. A player with no homes gets an empty list, not an error.
     */
    public CompletableFuture<List<HomeDto>> findByPlayer(UUID playerUuid) {
        return database.query(connection -> {
            List<HomeDto> homes = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement("SELECT " + COLUMNS + " FROM homes WHERE player_uuid=? ORDER BY name ASC")) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) homes.add(read(rs));
                }
            }
            return List.copyOf(homes);
        });
    }

    /**
     * Matching uses the database's plain equality on name, unlike the LOWER() matching in
     * WarpRepository. At most one row can match because (player_uuid,name) is unique.
     */
    public CompletableFuture<Optional<HomeDto>> find(UUID playerUuid, String name) {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("SELECT " + COLUMNS + " FROM homes WHERE player_uuid=? AND name=?")) {
                ps.setString(1, playerUuid.toString());
                ps.setString(2, name);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(read(rs)) : Optional.empty();
                }
            }
        });
    }

    /**
     * COUNT(*) always yields one row, so the 0 fallback only applies if the driver returns none.
     */
    public CompletableFuture<Integer> countByPlayer(UUID playerUuid) {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("SELECT COUNT(*) FROM homes WHERE player_uuid=?")) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        });
    }

    /**
     * Upserts on the (player_uuid,name) pair. A new name inserts a row. An existing name replaces
     * only world, coordinates, yaw and pitch, while id and created_at keep their first values.
     * Example: saving home "base" twice keeps the created_at from the first save.
     */
    public CompletableFuture<Void> save(HomeDto home) {
        return database.execute(connection -> {
            String sql = database.dialect() == DatabaseDialect.SQLITE
                    ? "INSERT INTO homes(player_uuid,name,world,x,y,z,yaw,pitch,created_at) VALUES(?,?,?,?,?,?,?,?,?) ON CONFLICT(player_uuid,name) DO UPDATE SET world=excluded.world,x=excluded.x,y=excluded.y,z=excluded.z,yaw=excluded.yaw,pitch=excluded.pitch"
                    : "INSERT INTO homes(player_uuid,name,world,x,y,z,yaw,pitch,created_at) VALUES(?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE world=VALUES(world),x=VALUES(x),y=VALUES(y),z=VALUES(z),yaw=VALUES(yaw),pitch=VALUES(pitch)";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // Parameters follow the INSERT column list. The DTO's id is never bound, so the
                // database assigns it.
                ps.setString(1, home.playerUuid().toString());
                ps.setString(2, home.name());
                ps.setString(3, home.world());
                ps.setDouble(4, home.x());
                ps.setDouble(5, home.y());
                ps.setDouble(6, home.z());
                ps.setFloat(7, home.yaw());
                ps.setFloat(8, home.pitch());
                ps.setLong(9, home.createdAt());
                ps.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Completes with true only when a row was removed. An unknown name completes with false.
     */
    public CompletableFuture<Boolean> delete(UUID playerUuid, String name) {
        return database.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM homes WHERE player_uuid=? AND name=?")) {
                ps.setString(1, playerUuid.toString());
                ps.setString(2, name);
                return ps.executeUpdate() > 0;
            }
        });
    }

    /**
     * UUID.fromString throws on a malformed stored player_uuid. That fails the whole query instead
     * of skipping the row.
     */
    private HomeDto read(ResultSet rs) throws SQLException {
        return new HomeDto(rs.getLong("id"), UUID.fromString(rs.getString("player_uuid")), rs.getString("name"), rs.getString("world"),
                rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"), rs.getFloat("yaw"), rs.getFloat("pitch"), rs.getLong("created_at"));
    }
}
