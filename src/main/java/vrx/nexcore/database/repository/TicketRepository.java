/*
 * Persists support tickets and their message threads in support_tickets and
 * support_ticket_messages, with status moving between OPEN, CLAIMED and CLOSED. Public methods
 * hand SQL work to the database manager, using query for reads and execute for writes. create and
 * addMessage each run several statements in one manual transaction, restoring the connection's
 * auto-commit mode afterwards. The status-changing methods put the allowed starting status in the
 * WHERE clause and report success only when exactly one row changed. Every reader maps rows
 * through the shared readTicket and readMessage helpers.
 */
package vrx.nexcore.database.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.TicketDto;
import vrx.nexcore.database.dto.TicketMessageDto;
import vrx.nexcore.database.dto.TicketStatus;

public final class TicketRepository {
    private final DatabaseManager db;
    public TicketRepository(DatabaseManager db) { this.db = db; }

    /**
     * Returns empty when the player already has maxOpen or more non-closed tickets. For example,
     * with maxOpen 3 and three open or claimed tickets the transaction rolls back, and maxOpen 0
     * always yields empty. The returned DTO is built from the arguments, not re-read from the
     * table.
     */
    public CompletableFuture<Optional<TicketDto>> create(UUID player, String name, String message, int maxOpen, long now) {
        return db.execute(c -> {
            // The previous auto-commit mode is saved so the finally block can hand the connection
            // back in the mode it arrived in.
            boolean old=c.getAutoCommit(); c.setAutoCommit(false);
            try {
                int open=0;
                try (PreparedStatement p=c.prepareStatement("SELECT COUNT(*) FROM support_tickets WHERE player_uuid=? AND status<>?")) {
                    p.setString(1,player.toString()); p.setString(2,TicketStatus.CLOSED.name());
                    try(ResultSet r=p.executeQuery()){ if(r.next()) open=r.getInt(1); }
                }
                if (open>=maxOpen) { c.rollback(); return Optional.empty(); }
                long id;
                try (PreparedStatement p=c.prepareStatement("INSERT INTO support_tickets(player_uuid,player_name,status,created_at,updated_at) VALUES(?,?,?,?,?)",Statement.RETURN_GENERATED_KEYS)) {
                    p.setString(1,player.toString()); p.setString(2,name); p.setString(3,TicketStatus.OPEN.name()); p.setLong(4,now); p.setLong(5,now); p.executeUpdate();
                    // A missing generated key throws, and the catch below rolls back the ticket
                    // row so no ticket is left without its first message.
                    try(ResultSet r=p.getGeneratedKeys()){ if(!r.next()) throw new SQLException("No ticket ID returned."); id=r.getLong(1); }
                }
                insertMessage(c,id,player,name,false,message,now); c.commit();
                return Optional.of(new TicketDto(id,player,name,TicketStatus.OPEN,null,null,now,now,null));
            } catch(SQLException e){c.rollback();throw e;} finally{c.setAutoCommit(old);}
        });
    }

    /**
     * Player lists are newest-updated first. The staff queue puts the oldest-updated non-closed
     * tickets first, and listStaffAll includes closed tickets, newest first. Limits are passed to
     * SQL unchanged.
     */
    public CompletableFuture<List<TicketDto>> listForPlayer(UUID player,int limit){ return db.query(c->list(c,"SELECT * FROM support_tickets WHERE player_uuid=? ORDER BY updated_at DESC LIMIT ?",p->{p.setString(1,player.toString());p.setInt(2,limit);})); }
    public CompletableFuture<List<TicketDto>> listStaff(int limit){ return db.query(c->list(c,"SELECT * FROM support_tickets WHERE status<>? ORDER BY updated_at ASC LIMIT ?",p->{p.setString(1,TicketStatus.CLOSED.name());p.setInt(2,limit);})); }
    public CompletableFuture<List<TicketDto>> listStaffAll(int limit){ return db.query(c->list(c,"SELECT * FROM support_tickets ORDER BY updated_at DESC LIMIT ?",p->p.setInt(1,limit))); }
    public CompletableFuture<Optional<TicketDto>> find(long id){ return db.query(c->find(c,id)); }
    /**
     * Messages come back in creation order, oldest first.
     */
    public CompletableFuture<List<TicketMessageDto>> messages(long id,int limit){ return db.query(c->{
        List<TicketMessageDto> out=new ArrayList<>();
        try(PreparedStatement p=c.prepareStatement("SELECT * FROM support_ticket_messages WHERE ticket_id=? ORDER BY created_at ASC LIMIT ?")){
            p.setLong(1,id);p.setInt(2,limit);
            try(ResultSet r=p.executeQuery()){while(r.next())out.add(readMessage(r));}
        } return out;
    }); }

    /**
     * Only an OPEN ticket can be claimed, so when two staff claim the same ticket the second
     * update matches no row and returns false.
     */
    public CompletableFuture<Boolean> claim(long id, UUID staff,String name,long now){
        return db.execute(c->{try(PreparedStatement p=c.prepareStatement("UPDATE support_tickets SET status=?,assigned_staff_uuid=?,assigned_staff_name=?,updated_at=? WHERE id=? AND status=?")){p.setString(1,TicketStatus.CLAIMED.name());p.setString(2,staff.toString());p.setString(3,name);p.setLong(4,now);p.setLong(5,id);p.setString(6,TicketStatus.OPEN.name());return p.executeUpdate()==1;}});
    }
    /**
     * Unlike claim, this accepts any non-closed ticket and overwrites an existing assignee.
     */
    public CompletableFuture<Boolean> assign(long id, UUID staff,String name,long now){
        return db.execute(c->{try(PreparedStatement p=c.prepareStatement("UPDATE support_tickets SET status=?,assigned_staff_uuid=?,assigned_staff_name=?,updated_at=? WHERE id=? AND status<>?")){p.setString(1,TicketStatus.CLAIMED.name());p.setString(2,staff.toString());p.setString(3,name);p.setLong(4,now);p.setLong(5,id);p.setString(6,TicketStatus.CLOSED.name());return p.executeUpdate()==1;}});
    }
    /**
     * Returns false for a missing or closed ticket. On success it bumps updated_at, which reorders
     * the lists and delays autoClose.
     */
    public CompletableFuture<Boolean> addMessage(long id,UUID author,String name,boolean staff,String message,long now){
        return db.execute(c->{boolean old=c.getAutoCommit();c.setAutoCommit(false);try{TicketDto t=find(c,id).orElse(null);if(t==null||t.status()==TicketStatus.CLOSED){c.rollback();return false;}insertMessage(c,id,author,name,staff,message,now);try(PreparedStatement p=c.prepareStatement("UPDATE support_tickets SET updated_at=? WHERE id=?")){p.setLong(1,now);p.setLong(2,id);p.executeUpdate();}c.commit();return true;}catch(SQLException e){c.rollback();throw e;}finally{c.setAutoCommit(old);}});
    }
    // Forced staff closes skip the ownership check; otherwise the actor must be the assigned staff member or the ticket's player
    public CompletableFuture<Boolean> close(long id,UUID actor,boolean staff,boolean force,long now){
        // The sixth parameter is bound exactly when the SQL has six placeholders, that is unless
        // both staff and force are true. A non-staff actor ignores force and is matched against
        // player_uuid. Closing an already closed ticket returns false.
        return db.execute(c->{String sql=staff?(force?"UPDATE support_tickets SET status=?,closed_at=?,updated_at=? WHERE id=? AND status<>?" : "UPDATE support_tickets SET status=?,closed_at=?,updated_at=? WHERE id=? AND status<>? AND assigned_staff_uuid=?"):"UPDATE support_tickets SET status=?,closed_at=?,updated_at=? WHERE id=? AND status<>? AND player_uuid=?";try(PreparedStatement p=c.prepareStatement(sql)){p.setString(1,TicketStatus.CLOSED.name());p.setLong(2,now);p.setLong(3,now);p.setLong(4,id);p.setString(5,TicketStatus.CLOSED.name());if(!staff||!force)p.setString(6,actor.toString());return p.executeUpdate()==1;}});
    }
    /**
     * Only a CLOSED ticket reopens, and it returns to OPEN with its assigned staff columns left as
     * they were.
     */
    public CompletableFuture<Boolean> reopen(long id,long now){return db.execute(c->{try(PreparedStatement p=c.prepareStatement("UPDATE support_tickets SET status=?,closed_at=NULL,updated_at=? WHERE id=? AND status=?")){p.setString(1,TicketStatus.OPEN.name());p.setLong(2,now);p.setLong(3,id);p.setString(4,TicketStatus.CLOSED.name());return p.executeUpdate()==1;}});}
    /**
     * Closes every non-closed ticket whose updated_at is strictly below cutoff and returns how
     * many rows changed. With cutoff 1000, a ticket updated at 999 closes and one updated at 1000
     * stays.
     */
    public CompletableFuture<Integer> autoClose(long cutoff,long now){return db.execute(c->{try(PreparedStatement p=c.prepareStatement("UPDATE support_tickets SET status=?,closed_at=?,updated_at=? WHERE status<>? AND updated_at<?")){p.setString(1,TicketStatus.CLOSED.name());p.setLong(2,now);p.setLong(3,now);p.setString(4,TicketStatus.CLOSED.name());p.setLong(5,cutoff);return p.executeUpdate();}});}

    /**
     * is_staff is stored as 1 or 0 and readMessage turns any non-zero value back into true.
     */
    private void insertMessage(Connection c,long id,UUID au,String name,boolean staff,String message,long now)throws SQLException{try(PreparedStatement p=c.prepareStatement("INSERT INTO support_ticket_messages(ticket_id,author_uuid,author_name,is_staff,message,created_at) VALUES(?,?,?,?,?,?)")){p.setLong(1,id);p.setString(2,au.toString());p.setString(3,name);p.setInt(4,staff?1:0);p.setString(5,message);p.setLong(6,now);p.executeUpdate();}}
    /**
     * This connection-level lookup lets addMessage check the ticket inside its own transaction.
     */
    private Optional<TicketDto> find(Connection c,long id)throws SQLException{try(PreparedStatement p=c.prepareStatement("SELECT * FROM support_tickets WHERE id=?")){p.setLong(1,id);try(ResultSet r=p.executeQuery()){return r.next()?Optional.of(readTicket(r)):Optional.empty();}}}
    private List<TicketDto> list(Connection c,String sql,Binder b)throws SQLException{List<TicketDto> out=new ArrayList<>();try(PreparedStatement p=c.prepareStatement(sql)){b.bind(p);try(ResultSet r=p.executeQuery()){while(r.next())out.add(readTicket(r));}}return out;}
    /**
     * closed_at is checked with wasNull because getLong returns 0 for SQL NULL. An unknown status
     * string makes TicketStatus.valueOf throw. Binder exists so list's parameter-binding lambdas
     * may throw SQLException.
     */
    private TicketDto readTicket(ResultSet r)throws SQLException{String su=r.getString("assigned_staff_uuid");long cl=r.getLong("closed_at");Long closed=r.wasNull()?null:cl;return new TicketDto(r.getLong("id"),UUID.fromString(r.getString("player_uuid")),r.getString("player_name"),TicketStatus.valueOf(r.getString("status")),su==null?null:UUID.fromString(su),r.getString("assigned_staff_name"),r.getLong("created_at"),r.getLong("updated_at"),closed);}    private TicketMessageDto readMessage(ResultSet r)throws SQLException{return new TicketMessageDto(r.getLong("id"),r.getLong("ticket_id"),UUID.fromString(r.getString("author_uuid")),r.getString("author_name"),r.getInt("is_staff")!=0,r.getString("message"),r.getLong("created_at"));}    @FunctionalInterface private interface Binder{void bind(PreparedStatement p)throws SQLException;}
}
