/*
 * Keeps per-case metadata (priority, workflow status, category, resolution, notify flag, update
 * time) and a list of notes for support cases, keyed by a normalized case type and a numeric id.
 * Every public method passes a lambda over a Connection to the DatabaseManager, with reads through
 * query and writes through execute, and returns a CompletableFuture. Writers first load the
 * current metadata with findMeta, which makes up defaults when no row exists. They then build a
 * copy with one part changed and save it through upsert. Adding a note also moves the metadata
 * row's updated_at forward, but only when that row already exists.
 */
package vrx.nexcore.database.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseManager;

public final class SupportCaseRepository {
    private final DatabaseManager db;
    public SupportCaseRepository(DatabaseManager db) { this.db = db; }

    /**
     * findMeta returns updatedAt 0 and null category, resolution and note when no row is stored.
     */
    public record Meta(String caseType, long caseId, String priority, String workflowStatus, String category,
                       String resolution, String resolutionNote, boolean notifyReporter, long updatedAt) {}
    public record Note(long id, String caseType, long caseId, UUID actorUuid, String actorName, String note, long createdAt) {}

    /**
     * Never returns null and never writes; a missing row yields defaults whose workflowStatus is
     * the given fallbackStatus.
     */
    public CompletableFuture<Meta> meta(String caseType, long caseId, String fallbackStatus) {
        return db.query(c -> findMeta(c, type(caseType), caseId, fallbackStatus));
    }

    public CompletableFuture<List<Note>> notes(String caseType, long caseId) {
        return db.query(c -> {
            List<Note> out = new ArrayList<>();
            // Notes come back oldest first, each built by readNote.
            try (PreparedStatement p = c.prepareStatement("SELECT * FROM support_case_notes WHERE case_type=? AND case_id=? ORDER BY created_at ASC")) {
                p.setString(1, type(caseType)); p.setLong(2, caseId);
                try (ResultSet r = p.executeQuery()) { while (r.next()) out.add(readNote(r)); }
            }
            return out;
        });
    }

    public CompletableFuture<Note> addNote(String caseType, long caseId, UUID actor, String actorName, String note, long now) {
        return db.execute(c -> {
            long id;
            try (PreparedStatement p = c.prepareStatement("INSERT INTO support_case_notes(case_type,case_id,actor_uuid,actor_name,note,created_at) VALUES(?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                p.setString(1, type(caseType)); p.setLong(2, caseId); p.setString(3, actor.toString());
                p.setString(4, actorName); p.setString(5, note); p.setLong(6, now); p.executeUpdate();
                // The new note's id comes from the generated keys; an SQLException is thrown if
                // the driver returns none.
                try (ResultSet r = p.getGeneratedKeys()) { if (!r.next()) throw new SQLException("No support note ID returned."); id = r.getLong(1); }
            }
            // touch only updates an existing row, so a case without a metadata row still has none
            // after a note is added.
            touch(c, type(caseType), caseId, now);
            return new Note(id, type(caseType), caseId, actor, actorName, note, now);
        });
    }

    public CompletableFuture<Meta> setStatus(String caseType, long caseId, String status, long now) {
        return db.execute(c -> {
            // The requested status doubles as the fallback, so a case with no row reads back the
            // same status either way.
            Meta current = findMeta(c,type(caseType),caseId,status);
            upsert(c,new Meta(type(caseType),caseId,current.priority(),status,current.category(),current.resolution(),current.resolutionNote(),current.notifyReporter(),now));
            // Reads the row again so the returned Meta is what the table now holds.
            return findMeta(c,type(caseType),caseId,status);
        });
    }

    public CompletableFuture<Meta> setPriority(String caseType, long caseId, String priority, String fallbackStatus, long now) {
        return db.execute(c -> {
            Meta current = findMeta(c,type(caseType),caseId,fallbackStatus);
            upsert(c,new Meta(type(caseType),caseId,priority,current.workflowStatus(),current.category(),current.resolution(),current.resolutionNote(),current.notifyReporter(),now));
            // Reads back with the status just kept, so a case with no row still reports the
            // fallback status.
            return findMeta(c,type(caseType),caseId,current.workflowStatus());
        });
    }

    public CompletableFuture<Meta> resolve(String caseType, long caseId, String resolution, String note, boolean notify, long now) {
        return db.execute(c -> {
            // The fallback status is moot here because next always sets RESOLVED; next is returned
            // as built, without a second read.
            Meta current = findMeta(c,type(caseType),caseId,"RESOLVED");
            Meta next = new Meta(type(caseType),caseId,current.priority(),"RESOLVED",current.category(),resolution,note,notify,now);
            upsert(c,next); return next;
        });
    }

    private Meta findMeta(Connection c,String caseType,long caseId,String fallbackStatus) throws SQLException {
        try (PreparedStatement p=c.prepareStatement("SELECT * FROM support_case_meta WHERE case_type=? AND case_id=?")) {
            p.setString(1,caseType); p.setLong(2,caseId);
            try (ResultSet r=p.executeQuery()) { if (r.next()) return readMeta(r); }
        }
        // Default values are NORMAL priority, notifyReporter true and updatedAt 0.
        return new Meta(caseType,caseId,"NORMAL",fallbackStatus,null,null,null,true,0L);
    }

    private void touch(Connection c,String caseType,long caseId,long now) throws SQLException {
        try (PreparedStatement p=c.prepareStatement("UPDATE support_case_meta SET updated_at=? WHERE case_type=? AND case_id=?")) {
            p.setLong(1,now); p.setString(2,caseType); p.setLong(3,caseId); p.executeUpdate();
        }
    }

    // Updates the existing row, inserting one if none was affected
    private void upsert(Connection c,Meta m) throws SQLException {
        int n; 
        try (PreparedStatement p=c.prepareStatement("UPDATE support_case_meta SET priority=?,workflow_status=?,category=?,resolution=?,resolution_note=?,notify_reporter=?,updated_at=? WHERE case_type=? AND case_id=?")) {
            bindMetaUpdate(p,m); n=p.executeUpdate();
        }
        // A count of zero means no row matched the type and id. For example, the first setPriority
        // on TICKET 7 updates nothing and then inserts the full row.
        if (n==0) {
            try (PreparedStatement p=c.prepareStatement("INSERT INTO support_case_meta(case_type,case_id,priority,workflow_status,category,resolution,resolution_note,notify_reporter,updated_at) VALUES(?,?,?,?,?,?,?,?,?)")) {
                p.setString(1,m.caseType()); p.setLong(2,m.caseId()); p.setString(3,m.priority());
                p.setString(4,m.workflowStatus()); p.setString(5,m.category()); p.setString(6,m.resolution());
                p.setString(7,m.resolutionNote()); p.setInt(8,m.notifyReporter()?1:0); p.setLong(9,m.updatedAt()); p.executeUpdate();
            }
        }
    }
    /**
     * The order follows the UPDATE text: seven SET values first, then case_type and case_id for
     * the WHERE clause.
     */
    private void bindMetaUpdate(PreparedStatement p,Meta m) throws SQLException {
        p.setString(1,m.priority()); p.setString(2,m.workflowStatus()); p.setString(3,m.category());
        p.setString(4,m.resolution()); p.setString(5,m.resolutionNote()); p.setInt(6,m.notifyReporter()?1:0);
        p.setLong(7,m.updatedAt()); p.setString(8,m.caseType()); p.setLong(9,m.caseId());
    }
    /**
     * notify_reporter is stored as an int, and any nonzero value reads as true.
     */
    private Meta readMeta(ResultSet r) throws SQLException { return new Meta(r.getString("case_type"),r.getLong("case_id"),r.getString("priority"),r.getString("workflow_status"),r.getString("category"),r.getString("resolution"),r.getString("resolution_note"),r.getInt("notify_reporter")!=0,r.getLong("updated_at")); }
    /**
     * actor_uuid is parsed with UUID.fromString, which throws IllegalArgumentException on a
     * malformed value.
     */
    private Note readNote(ResultSet r) throws SQLException { return new Note(r.getLong("id"),r.getString("case_type"),r.getLong("case_id"),UUID.fromString(r.getString("actor_uuid")),r.getString("actor_name"),r.getString("note"),r.getLong("created_at")); }
    /**
     * String.valueOf turns null into the text "null", which is then rejected. Trimming and
     * upper-casing with Locale.ROOT turns " ticket " into "TICKET"; only REPORT and TICKET pass.
     */
    private String type(String v) { String t=String.valueOf(v).trim().toUpperCase(Locale.ROOT); if(!t.equals("REPORT")&&!t.equals("TICKET")) throw new IllegalArgumentException("Unsupported support case type: "+v); return t; }
}
