/*
 * Stores moderation data in four tables: named jail locations, per-player jail state, punishments
 * with an active flag, and staff notes. Each public method hands its JDBC work to the shared
 * DatabaseManager, using database.execute for writes and database.query for reads, and returns the
 * resulting CompletableFuture. Callers therefore get row counts, generated ids or DTOs rather than
 * connections. Reads map rows back through the private read helpers, which turn uuid strings into
 * UUIDs and nullable columns into boxed values or null. Writes bind DTO fields in the column order
 * written in each SQL string.
 */
package vrx.nexcore.database.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.JailLocationDto;
import vrx.nexcore.database.dto.JailStateDto;
import vrx.nexcore.database.dto.PunishmentDto;
import vrx.nexcore.database.dto.StaffNoteDto;

public final class ModerationRepository {

    /**
     * Supplies the connection for every statement, and the dialect that saveJailLocation branches
     * on; it is set once in the constructor.
     */
    private final DatabaseManager database;

    public ModerationRepository(DatabaseManager database) {
        this.database = database;
    }

    /**
     * Inserts a jail location, or overwrites the world, coordinates and rotation of the row whose
     * name conflicts with it. Saving the same name twice therefore leaves one row holding the
     * latest values.
     */
    public CompletableFuture<Void> saveJailLocation(JailLocationDto location) {
        return database.execute(c -> {
            String sql;
            // The dialect name picks the upsert syntax. SQLite reads the rejected values through
            // excluded, and every other dialect gets the MySQL form with VALUES(column).
            if (database.dialect().name().equals("SQLITE")) {
                sql = "INSERT INTO jail_locations(name,world,x,y,z,yaw,pitch) VALUES(?,?,?,?,?,?,?) ON CONFLICT(name) DO UPDATE SET world=excluded.world,x=excluded.x,y=excluded.y,z=excluded.z,yaw=excluded.yaw,pitch=excluded.pitch";
            } else {
                sql = "INSERT INTO jail_locations(name,world,x,y,z,yaw,pitch) VALUES(?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE world=VALUES(world),x=VALUES(x),y=VALUES(y),z=VALUES(z),yaw=VALUES(yaw),pitch=VALUES(pitch)";
            }
            try (PreparedStatement p = c.prepareStatement(sql)) {
                // Both SQL strings list the same seven columns in the same order, so one binder
                // serves either branch.
                bindJailLocation(p, location);
                p.executeUpdate();
            }
            return null;
        });
    }

    public CompletableFuture<Boolean> deleteJailLocation(String name) {
        return database.execute(c -> {
            // LOWER on both sides makes the match case-insensitive, so deleting "Main" also
            // removes a row stored as "main". The result is true only when at least one row was
            // removed.
            try (PreparedStatement p = c.prepareStatement("DELETE FROM jail_locations WHERE LOWER(name)=LOWER(?)")) {
                p.setString(1, name);
                return p.executeUpdate() > 0;
            }
        });
    }

    public CompletableFuture<Optional<JailLocationDto>> findJailLocation(String name) {
        return database.query(c -> {
            // Uses the same case-insensitive match as deleteJailLocation; only the first returned
            // row is mapped, and no row gives an empty Optional.
            try (PreparedStatement p = c.prepareStatement("SELECT name,world,x,y,z,yaw,pitch FROM jail_locations WHERE LOWER(name)=LOWER(?)")) {
                p.setString(1, name);
                try (ResultSet r = p.executeQuery()) {
                    return r.next() ? Optional.of(readJailLocation(r)) : Optional.empty();
                }
            }
        });
    }

    public CompletableFuture<List<JailLocationDto>> listJailLocations() {
        return database.query(c -> {
            List<JailLocationDto> out = new ArrayList<>();
            // Ordering by name gives listings a stable order; an empty table yields an empty list,
            // not null.
            try (PreparedStatement p = c.prepareStatement("SELECT name,world,x,y,z,yaw,pitch FROM jail_locations ORDER BY name");
                 ResultSet r = p.executeQuery()) {
                while (r.next()) {
                    out.add(readJailLocation(r));
                }
            }
            return out;
        });
    }

    public CompletableFuture<Void> saveJailState(JailStateDto v) {
        return database.execute(c -> {
            // Any earlier jail row for the player is removed before the insert, so saving twice
            // for one uuid replaces the record instead of adding a second.
            try (PreparedStatement d = c.prepareStatement("DELETE FROM jailed_players WHERE player_uuid=?")) {
                d.setString(1, v.playerUuid().toString());
                d.executeUpdate();
            }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO jailed_players(player_uuid,jail_name,jailed_at,release_at,release_world,release_x,release_y,release_z,release_yaw,release_pitch,jailed_by) VALUES(?,?,?,?,?,?,?,?,?,?,?)")) {
                p.setString(1, v.playerUuid().toString());
                p.setString(2, v.jailName());
                p.setLong(3, v.jailedAt());
                // A null releaseAt is written as SQL NULL of type BIGINT, which nullableLong in
                // readJailState turns back into null rather than 0.
                if (v.releaseAt() == null) {
                    p.setNull(4, Types.BIGINT);
                } else {
                    p.setLong(4, v.releaseAt());
                }
                // The release world and coordinates are boxed and may each be null; the nullable
                // setters write SQL NULL instead of failing on unboxing.
                p.setString(5, v.releaseWorld());
                setNullableDouble(p, 6, v.releaseX());
                setNullableDouble(p, 7, v.releaseY());
                setNullableDouble(p, 8, v.releaseZ());
                setNullableFloat(p, 9, v.releaseYaw());
                setNullableFloat(p, 10, v.releasePitch());
                // jailedBy is optional and is stored as its uuid string, or NULL when absent.
                p.setString(11, v.jailedBy() == null ? null : v.jailedBy().toString());
                p.executeUpdate();
            }
            return null;
        });
    }

    public CompletableFuture<Optional<JailStateDto>> findJailState(UUID uuid) {
        return database.query(c -> {
            // readJailState reads columns by name, so the column order that SELECT * returns does
            // not matter.
            try (PreparedStatement p = c.prepareStatement("SELECT * FROM jailed_players WHERE player_uuid=?")) {
                p.setString(1, uuid.toString());
                try (ResultSet r = p.executeQuery()) {
                    return r.next() ? Optional.of(readJailState(r)) : Optional.empty();
                }
            }
        });
    }

    public CompletableFuture<List<JailStateDto>> findAllJailed() {
        return database.query(c -> {
            List<JailStateDto> out = new ArrayList<>();
            // Returns every stored jail row, with no filter on release time.
            try (PreparedStatement p = c.prepareStatement("SELECT * FROM jailed_players");
                 ResultSet r = p.executeQuery()) {
                while (r.next()) {
                    out.add(readJailState(r));
                }
            }
            return out;
        });
    }

    public CompletableFuture<Boolean> deleteJailState(UUID uuid) {
        return database.execute(c -> {
            try (PreparedStatement p = c.prepareStatement("DELETE FROM jailed_players WHERE player_uuid=?")) {
                p.setString(1, uuid.toString());
                return p.executeUpdate() > 0;
            }
        });
    }

    /**
     * Inserts a punishment that always starts with active=1. It returns a DTO built from the
     * arguments plus the generated key, without reading the row back.
     */
    public CompletableFuture<PunishmentDto> addPunishment(UUID player, String type, String reason, UUID staff, String staffName, long createdAt, Long expiresAt) {
        return database.execute(c -> {
            try (PreparedStatement p = c.prepareStatement("INSERT INTO moderation_punishments(player_uuid,type,reason,staff_uuid,staff_name,created_at,expires_at,active) VALUES(?,?,?,?,?,?,?,1)", Statement.RETURN_GENERATED_KEYS)) {
                p.setString(1, player.toString());
                p.setString(2, type);
                p.setString(3, reason);
                p.setString(4, staff == null ? null : staff.toString());
                p.setString(5, staffName);
                p.setLong(6, createdAt);
                // A null expiresAt is stored as NULL; expirePunishments never matches such a row,
                // so it stays active until deactivate switches it off.
                if (expiresAt == null) {
                    p.setNull(7, Types.BIGINT);
                } else {
                    p.setLong(7, expiresAt);
                }
                p.executeUpdate();
                // The id stays -1 when the driver returns no generated key.
                long id = -1L;
                try (ResultSet r = p.getGeneratedKeys()) {
                    if (r.next()) {
                        id = r.getLong(1);
                    }
                }
                return new PunishmentDto(id, player, type, reason, staff, staffName, createdAt, expiresAt, true);
            }
        });
    }

    /**
     * Loads the active punishments of all players; rows switched off by deactivate or
     * expirePunishments are left out.
     */
    public CompletableFuture<List<PunishmentDto>> findActivePunishments() {
        return database.query(c -> {
            List<PunishmentDto> out = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement("SELECT * FROM moderation_punishments WHERE active=1");
                 ResultSet r = p.executeQuery()) {
                while (r.next()) {
                    out.add(readPunishment(r));
                }
            }
            return out;
        });
    }

    public CompletableFuture<List<PunishmentDto>> findActivePunishments(UUID player) {
        return database.query(c -> {
            List<PunishmentDto> out = new ArrayList<>();
            // Gives only this player's active rows, possibly several of the same type; an empty
            // list means none.
            try (PreparedStatement p = c.prepareStatement("SELECT * FROM moderation_punishments WHERE player_uuid=? AND active=1")) {
                p.setString(1, player.toString());
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) {
                        out.add(readPunishment(r));
                    }
                }
            }
            return out;
        });
    }

    public CompletableFuture<List<PunishmentDto>> history(UUID player, int limit) {
        return database.query(c -> {
            List<PunishmentDto> out = new ArrayList<>();
            // Inactive rows are included. Results come newest first and are cut to limit rows, so
            // limit 5 returns the five most recent by created_at.
            try (PreparedStatement p = c.prepareStatement("SELECT * FROM moderation_punishments WHERE player_uuid=? ORDER BY created_at DESC LIMIT ?")) {
                p.setString(1, player.toString());
                p.setInt(2, limit);
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) {
                        out.add(readPunishment(r));
                    }
                }
            }
            return out;
        });
    }

    /**
     * Switches off every active punishment of the given type for the player and returns how many
     * rows changed, or 0 when none matched. The rows remain for history.
     */
    public CompletableFuture<Integer> deactivate(UUID player, String type) {
        return database.execute(c -> {
            try (PreparedStatement p = c.prepareStatement("UPDATE moderation_punishments SET active=0 WHERE player_uuid=? AND type=? AND active=1")) {
                p.setString(1, player.toString());
                p.setString(2, type);
                return p.executeUpdate();
            }
        });
    }

    public CompletableFuture<Integer> expirePunishments(long now) {
        return database.execute(c -> {
            // Rows with NULL expires_at never match, and the comparison is inclusive. With now =
            // 1000, a punishment expiring at 1000 is switched off and one expiring at 1001 is not.
            try (PreparedStatement p = c.prepareStatement("UPDATE moderation_punishments SET active=0 WHERE active=1 AND expires_at IS NOT NULL AND expires_at<=?")) {
                p.setLong(1, now);
                return p.executeUpdate();
            }
        });
    }

    /**
     * Returns the generated note id, or -1 when the driver returns no key.
     */
    public CompletableFuture<Long> addNote(UUID player, UUID author, String authorName, String note, long createdAt) {
        return database.execute(c -> {
            try (PreparedStatement p = c.prepareStatement("INSERT INTO staff_notes(player_uuid,author_uuid,author_name,note,created_at) VALUES(?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                p.setString(1, player.toString());
                p.setString(2, author == null ? null : author.toString());
                p.setString(3, authorName);
                p.setString(4, note);
                p.setLong(5, createdAt);
                p.executeUpdate();
                try (ResultSet r = p.getGeneratedKeys()) {
                    return r.next() ? r.getLong(1) : -1L;
                }
            }
        });
    }

    public CompletableFuture<List<StaffNoteDto>> listNotes(UUID player, int limit) {
        return database.query(c -> {
            List<StaffNoteDto> out = new ArrayList<>();
            // Returns the newest notes first, at most limit rows.
            try (PreparedStatement p = c.prepareStatement("SELECT id,player_uuid,author_uuid,author_name,note,created_at FROM staff_notes WHERE player_uuid=? ORDER BY created_at DESC LIMIT ?")) {
                p.setString(1, player.toString());
                p.setInt(2, limit);
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) {
                        out.add(readNote(r));
                    }
                }
            }
            return out;
        });
    }

    public CompletableFuture<Boolean> updateNote(UUID player, long id, String note) {
        return database.execute(c -> {
            // The player_uuid condition means an id belonging to another player changes nothing
            // and the result is false.
            try (PreparedStatement p = c.prepareStatement("UPDATE staff_notes SET note=? WHERE id=? AND player_uuid=?")) {
                p.setString(1, note);
                p.setLong(2, id);
                p.setString(3, player.toString());
                return p.executeUpdate() > 0;
            }
        });
    }

    public CompletableFuture<Boolean> deleteNote(UUID player, long id) {
        return database.execute(c -> {
            // Like updateNote, this removes the note only when it belongs to the given player;
            // otherwise the result is false.
            try (PreparedStatement p = c.prepareStatement("DELETE FROM staff_notes WHERE id=? AND player_uuid=?")) {
                p.setLong(1, id);
                p.setString(2, player.toString());
                return p.executeUpdate() > 0;
            }
        });
    }

    public CompletableFuture<Boolean> deleteNote(long id) {
        return database.execute(c -> {
            // Deletes by id alone, with no check on which player owns the note.
            try (PreparedStatement p = c.prepareStatement("DELETE FROM staff_notes WHERE id=?")) {
                p.setLong(1, id);
                return p.executeUpdate() > 0;
            }
        });
    }

    /**
     * Positions 1 to 7 follow the column list name, world, x, y, z, yaw, pitch used in both upsert
     * strings.
     */
    private void bindJailLocation(PreparedStatement p, JailLocationDto v) throws SQLException {
        p.setString(1, v.name());
        p.setString(2, v.world());
        p.setDouble(3, v.x());
        p.setDouble(4, v.y());
        p.setDouble(5, v.z());
        p.setFloat(6, v.yaw());
        p.setFloat(7, v.pitch());
    }

    private JailLocationDto readJailLocation(ResultSet r) throws SQLException {
        return new JailLocationDto(r.getString("name"), r.getString("world"), r.getDouble("x"), r.getDouble("y"), r.getDouble("z"), r.getFloat("yaw"), r.getFloat("pitch"));
    }

    private JailStateDto readJailState(ResultSet r) throws SQLException {
        // A NULL jailed_by maps to null. UUID.fromString throws IllegalArgumentException if
        // player_uuid or a non-null jailed_by holds a malformed string.
        Long release = nullableLong(r, "release_at");
        String jailedBy = r.getString("jailed_by");
        return new JailStateDto(UUID.fromString(r.getString("player_uuid")), r.getString("jail_name"), r.getLong("jailed_at"), release, r.getString("release_world"), nullableDouble(r, "release_x"), nullableDouble(r, "release_y"), nullableDouble(r, "release_z"), nullableFloat(r, "release_yaw"), nullableFloat(r, "release_pitch"), jailedBy == null ? null : UUID.fromString(jailedBy));
    }

    /**
     * active is stored as an integer, and any non-zero value reads as true.
     */
    private PunishmentDto readPunishment(ResultSet r) throws SQLException {
        String staff = r.getString("staff_uuid");
        Long expires = nullableLong(r, "expires_at");
        return new PunishmentDto(r.getLong("id"), UUID.fromString(r.getString("player_uuid")), r.getString("type"), r.getString("reason"), staff == null ? null : UUID.fromString(staff), r.getString("staff_name"), r.getLong("created_at"), expires, r.getInt("active") != 0);
    }

    /**
     * author_uuid may be NULL and then becomes a null author; player_uuid is always parsed.
     */
    private StaffNoteDto readNote(ResultSet r) throws SQLException {
        String authorUuid = r.getString("author_uuid");
        return new StaffNoteDto(r.getLong("id"), UUID.fromString(r.getString("player_uuid")), authorUuid == null ? null : UUID.fromString(authorUuid), r.getString("author_name"), r.getString("note"), r.getLong("created_at"));
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull is checked after reading. A NULL expires_at gives
     * null, while a stored 0 gives 0L.
     */
    private Long nullableLong(ResultSet r, String column) throws SQLException {
        long value = r.getLong(column);
        return r.wasNull() ? null : value;
    }

    /**
     * Same wasNull pattern as nullableLong, keeping a missing coordinate distinct from 0.0.
     */
    private Double nullableDouble(ResultSet r, String column) throws SQLException {
        double value = r.getDouble(column);
        return r.wasNull() ? null : value;
    }

    private Float nullableFloat(ResultSet r, String column) throws SQLException {
        float value = r.getFloat(column);
        return r.wasNull() ? null : value;
    }

    /**
     * Binds a boxed Double and writes SQL NULL of type DOUBLE for null, so unboxing never throws.
     */
    private void setNullableDouble(PreparedStatement p, int i, Double v) throws SQLException {
        if (v == null) {
            p.setNull(i, Types.DOUBLE);
        } else {
            p.setDouble(i, v);
        }
    }

    /**
     * Same as setNullableDouble, using Types.FLOAT for the null case.
     */
    private void setNullableFloat(PreparedStatement p, int i, Float v) throws SQLException {
        if (v == null) {
            p.setNull(i, Types.FLOAT);
        } else {
            p.setFloat(i, v);
        }
    }
}
