/*
 * Stores kit definitions and per-player claim records in SQL tables, running each operation
 * through DatabaseManager's query or execute callbacks and handing back a CompletableFuture. Every
 * method that takes a kit name passes it through normalize, so stored names and lookups share one
 * lowercase form. tryClaim checks the one-time and cooldown rules and records the claim inside a
 * single transaction. It reports the previous claim time, which unclaim takes to restore the row
 * when a claim has to be taken back. The database dialect picks between SQLite syntax and ON
 * DUPLICATE KEY / FOR UPDATE syntax.
 */
package vrx.nexcore.database.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseDialect;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.KitClaimDto;
import vrx.nexcore.database.dto.KitDto;

public final class KitRepository {
    /**
     * Supplies the connections for every callback and the dialect that chooses SQL syntax in save
     * and claim.
     */
    private final DatabaseManager database;

    public KitRepository(DatabaseManager database) { this.database = database; }

    public CompletableFuture<List<KitDto>> findAll(){
        return database.query(connection -> {
            List<KitDto> kits=new ArrayList<>();
            // The ResultSet is opened in the same try as the statement, so both close even when
            // read throws. ORDER BY name gives callers an alphabetical list.
            try(PreparedStatement ps=connection.prepareStatement("SELECT name,items,icon,cooldown_ms,one_time,first_join,permission_required,created_at,updated_at FROM kits ORDER BY name ASC"); ResultSet rs=ps.executeQuery()){
                while(rs.next()) kits.add(read(rs));
            }
            // List.copyOf returns an unmodifiable list; an empty table yields an empty list, not
            // null.
            return List.copyOf(kits);
        });
    }

    public CompletableFuture<List<KitDto>> findFirstJoin(){
        return database.query(connection -> {
            List<KitDto> kits=new ArrayList<>();
            // Only kits flagged first_join are returned, bound as a boolean parameter so each
            // dialect maps true its own way.
            try(PreparedStatement ps=connection.prepareStatement("SELECT name,items,icon,cooldown_ms,one_time,first_join,permission_required,created_at,updated_at FROM kits WHERE first_join=? ORDER BY name ASC")){
                ps.setBoolean(1,true);
                try(ResultSet rs=ps.executeQuery()){ while(rs.next()) kits.add(read(rs)); }
            }
            return List.copyOf(kits);
        });
    }

    public CompletableFuture<Optional<KitDto>> findByName(String name){
        // Normalizing before the future is created means an invalid name throws
        // IllegalArgumentException on the calling thread.
        String normalized=normalize(name);
        return database.query(connection -> {
            try(PreparedStatement ps=connection.prepareStatement("SELECT name,items,icon,cooldown_ms,one_time,first_join,permission_required,created_at,updated_at FROM kits WHERE name=?")){
                ps.setString(1,normalized);
                // Only the first row is read; the ON CONFLICT(name) upsert in save expects name to
                // be unique.
                try(ResultSet rs=ps.executeQuery()){ return rs.next()?Optional.of(read(rs)):Optional.empty(); }
            }
        });
    }

    public CompletableFuture<Void> save(KitDto kit){
        return database.execute(connection -> {
            // Both forms insert, or overwrite an existing kit of the same name; created_at is left
            // out of the update lists, so a re-saved kit keeps its first creation time while
            // updated_at changes.
            String sql=database.dialect()==DatabaseDialect.SQLITE
                ? "INSERT INTO kits(name,items,icon,cooldown_ms,one_time,first_join,permission_required,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?) ON CONFLICT(name) DO UPDATE SET items=excluded.items,icon=excluded.icon,cooldown_ms=excluded.cooldown_ms,one_time=excluded.one_time,first_join=excluded.first_join,permission_required=excluded.permission_required,updated_at=excluded.updated_at"
                : "INSERT INTO kits(name,items,icon,cooldown_ms,one_time,first_join,permission_required,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE items=VALUES(items),icon=VALUES(icon),cooldown_ms=VALUES(cooldown_ms),one_time=VALUES(one_time),first_join=VALUES(first_join),permission_required=VALUES(permission_required),updated_at=VALUES(updated_at)";
            try(PreparedStatement ps=connection.prepareStatement(sql)){
                // Unlike the other name-taking methods, this one normalizes inside the callback,
                // so an invalid name fails inside the database task.
                ps.setString(1,normalize(kit.name()));
                ps.setBytes(2,kit.items());
                ps.setString(3,kit.icon());
                // Negative cooldowns are stored as zero, e.g. -5000 becomes 0.
                ps.setLong(4,Math.max(0L,kit.cooldownMillis()));
                ps.setBoolean(5,kit.oneTime());
                ps.setBoolean(6,kit.firstJoin());
                ps.setBoolean(7,kit.permissionRequired());
                ps.setLong(8,kit.createdAt());
                ps.setLong(9,kit.updatedAt());
                ps.executeUpdate();
            }
            return null;
        });
    }

    public CompletableFuture<Boolean> delete(String name){
        String normalized=normalize(name);
        return database.execute(connection -> {
            // The previous auto-commit mode is saved so the finally block can restore it on the
            // shared connection.
            boolean old=connection.getAutoCommit();
            connection.setAutoCommit(false);
            try{
                // Claims for the kit are removed first, in the same transaction as the kit row, so
                // no claim rows outlive their kit; a failure rolls both back.
                try(PreparedStatement claims=connection.prepareStatement("DELETE FROM kit_claims WHERE kit_name=?")){
                    claims.setString(1,normalized);
                    claims.executeUpdate();
                }
                int changed;
                try(PreparedStatement kit=connection.prepareStatement("DELETE FROM kits WHERE name=?")){
                    kit.setString(1,normalized);
                    changed=kit.executeUpdate();
                }
                connection.commit();
                // True only when a kit row existed; claim rows are still deleted and committed
                // when it did not.
                return changed>0;
            }catch(SQLException exception){ connection.rollback(); throw exception; }
            finally{ connection.setAutoCommit(old); }
        });
    }

    public CompletableFuture<List<KitClaimDto>> claims(UUID playerUuid){
        return database.query(connection -> {
            List<KitClaimDto> claims=new ArrayList<>();
            try(PreparedStatement ps=connection.prepareStatement("SELECT kit_name,last_claimed_at,claim_count FROM kit_claims WHERE player_uuid=? ORDER BY kit_name ASC")){
                // Player UUIDs are stored in their string form.
                ps.setString(1,playerUuid.toString());
                // The DTO reuses the given UUID rather than reading it back from the row.
                try(ResultSet rs=ps.executeQuery()){ while(rs.next()) claims.add(new KitClaimDto(playerUuid,rs.getString(1),rs.getLong(2),rs.getInt(3))); }
            }
            return List.copyOf(claims);
        });
    }

    public CompletableFuture<Boolean> resetClaim(UUID playerUuid,String kitName){
        String normalized=normalize(kitName);
        return database.execute(connection -> {
            try(PreparedStatement ps=connection.prepareStatement("DELETE FROM kit_claims WHERE player_uuid=? AND kit_name=?")){
                // True when a claim row was deleted, false when the player had none for that kit.
                ps.setString(1,playerUuid.toString()); ps.setString(2,normalized); return ps.executeUpdate()>0;
            }
        });
    }

    public CompletableFuture<Integer> resetClaims(UUID playerUuid){
        return database.execute(connection -> {
            try(PreparedStatement ps=connection.prepareStatement("DELETE FROM kit_claims WHERE player_uuid=?")){
                // Returns the number of claim rows removed, zero when the player had none.
                ps.setString(1,playerUuid.toString()); return ps.executeUpdate();
            }
        });
    }

    /**
     * Cooldown and one-time rules come from the caller, not from the kits table, so the checks use
     * whatever the caller passes.
     */
    public CompletableFuture<ClaimResult> tryClaim(UUID playerUuid,String kitName,long now,long cooldownMillis,boolean oneTime,boolean bypassCooldown){
        String normalized=normalize(kitName);
        return database.execute(connection -> claim(connection,playerUuid,normalized,now,cooldownMillis,oneTime,bypassCooldown));
    }

    private ClaimResult claim(Connection connection,UUID uuid,String kitName,long now,long cooldown,boolean oneTime,boolean bypassCooldown) throws SQLException{
        // The whole check-and-write runs as one transaction, with the old auto-commit mode put
        // back in finally.
        boolean old=connection.getAutoCommit(); connection.setAutoCommit(false);
        try{
            // Without an existing row these defaults mean no prior claim and a previous time of
            // zero.
            long last=0L; int count=0;
            // Lock the claim row on servers that support it; SQLite serializes writes itself
            String sql="SELECT last_claimed_at,claim_count FROM kit_claims WHERE player_uuid=? AND kit_name=?"+(database.dialect()==DatabaseDialect.SQLITE?"":" FOR UPDATE");
            try(PreparedStatement select=connection.prepareStatement(sql)){
                select.setString(1,uuid.toString()); select.setString(2,kitName);
                try(ResultSet result=select.executeQuery()){ if(result.next()){ last=result.getLong(1); count=result.getInt(2);} }
            }
            // A one-time kit already claimed at least once is refused; the rollback ends the
            // transaction and releases the row lock.
            if(oneTime && count>0){ connection.rollback(); return ClaimResult.oneTime(); }
            // With last=1000, cooldown=500 and now=1200, remaining is 300 and COOLDOWN(300) is
            // returned; at now=1600 the sum is -100, clamped to 0, so the claim proceeds. Zero
            // cooldown or a bypass skips the check.
            long remaining=cooldown>0L && !bypassCooldown ? Math.max(0L,last+cooldown-now) : 0L;
            if(remaining>0L){ connection.rollback(); return ClaimResult.cooldown(remaining); }
            // A count of zero means no row was found, so one is inserted with a count of 1.
            if(count==0){
                // A failed insert means another claim created the row concurrently
                try(PreparedStatement insert=connection.prepareStatement("INSERT INTO kit_claims(player_uuid,kit_name,last_claimed_at,claim_count) VALUES(?,?,?,1)")){
                    // Any SQLException from this insert is reported as CONFLICT instead of being
                    // thrown, after rolling back.
                    insert.setString(1,uuid.toString()); insert.setString(2,kitName); insert.setLong(3,now); insert.executeUpdate();
                }catch(SQLException race){ connection.rollback(); return ClaimResult.conflict(); }
            }else{
                // An existing row gets the new time and its count raised by one.
                try(PreparedStatement update=connection.prepareStatement("UPDATE kit_claims SET last_claimed_at=?,claim_count=claim_count+1 WHERE player_uuid=? AND kit_name=?")){
                    update.setLong(1,now); update.setString(2,uuid.toString()); update.setString(3,kitName); update.executeUpdate();
                }
            }
            connection.commit();
            // The previous claim time, zero for a first claim, is returned so a caller can pass it
            // to unclaim.
            return ClaimResult.success(last);
        }catch(SQLException exception){ connection.rollback(); throw exception; }
        finally{ connection.setAutoCommit(old); }
    }

    // Takes back a claim whose items were not given: the count and the time of the claim before it return
    public CompletableFuture<Void> unclaim(UUID playerUuid,String kitName,long previousClaimedAt){
        String normalized=normalize(kitName);
        return database.execute(connection -> {
            // Lowers the count by one and puts back the time of the claim before it, as returned
            // by tryClaim.
            try(PreparedStatement ps=connection.prepareStatement("UPDATE kit_claims SET claim_count=claim_count-1,last_claimed_at=? WHERE player_uuid=? AND kit_name=?")){
                ps.setLong(1,previousClaimedAt); ps.setString(2,playerUuid.toString()); ps.setString(3,normalized); ps.executeUpdate();
            }
            // A row whose count reaches zero is removed, e.g. a first claim taken back goes from 1
            // to 0 and disappears, so the next tryClaim takes the insert path again.
            try(PreparedStatement ps=connection.prepareStatement("DELETE FROM kit_claims WHERE player_uuid=? AND kit_name=? AND claim_count<=0")){
                ps.setString(1,playerUuid.toString()); ps.setString(2,normalized); ps.executeUpdate();
            }
            return null;
        });
    }

    public static String normalize(String name){
        // Null becomes an empty string, which the pattern rejects. Trimming and Locale.ROOT
        // lowercasing turn "  Starter_Kit " into "starter_kit".
        String value=name==null?"":name.trim().toLowerCase(Locale.ROOT);
        // A valid name is 1 to 32 characters of lowercase letters, digits, underscore or hyphen,
        // starting with a letter or digit; "-pvp" is rejected.
        if(!value.matches("[a-z0-9][a-z0-9_-]{0,31}")) throw new IllegalArgumentException("Invalid kit name: "+name);
        return value;
    }

    private KitDto read(ResultSet rs) throws SQLException{
        // Columns are read by label, so the order in the SELECT lists does not matter.
        return new KitDto(rs.getString("name"),rs.getBytes("items"),rs.getString("icon"),rs.getLong("cooldown_ms"),rs.getBoolean("one_time"),rs.getBoolean("first_join"),rs.getBoolean("permission_required"),rs.getLong("created_at"),rs.getLong("updated_at"));
    }

    /**
     * remainingMillis is non-zero only from cooldown and previousClaimedAt only from success; the
     * other factories leave both at zero.
     */
    public record ClaimResult(ClaimResult.Status status,long remainingMillis,long previousClaimedAt){
        public enum Status{SUCCESS,COOLDOWN,ONE_TIME,CONFLICT}
        public static ClaimResult success(long previousClaimedAt){return new ClaimResult(Status.SUCCESS,0L,previousClaimedAt);}
        public static ClaimResult cooldown(long remaining){return new ClaimResult(Status.COOLDOWN,remaining,0L);}
        public static ClaimResult oneTime(){return new ClaimResult(Status.ONE_TIME,0L,0L);}
        public static ClaimResult conflict(){return new ClaimResult(Status.CONFLICT,0L,0L);}
    }
}
