/*
 * Stores permission groups, group parent links, group and user permission nodes, and user group
 * memberships in SQL tables, and hands every result back as a CompletableFuture. Reads go through
 * the DatabaseManager's query callback and writes through its execute callback, each receiving a
 * Connection. Rows become model records through the private group, node and userGroup mappers.
 * Group-level writes call bumpGroup to raise permission_groups.revision, so a reader comparing
 * revisions can tell a group changed; user node and membership writes do not touch it. Expiry
 * columns hold nullable millisecond timestamps, where NULL means the row never expires.
 */
package vrx.nexcore.module.permissions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseManager;

public final class PermissionRepository {
    private final DatabaseManager database;

    /**
     * Fails at construction rather than on the first query if no database is supplied.
     */
    public PermissionRepository(DatabaseManager database) { this.database = Objects.requireNonNull(database); }

    public CompletableFuture<List<PermissionModels.Group>> groups() {
        // Heaviest groups come first, then higher priority, and equal weight and priority fall
        // back to id so the order is repeatable.
        return database.query(c -> { List<PermissionModels.Group> out = new ArrayList<>(); try (PreparedStatement p=c.prepareStatement("SELECT * FROM permission_groups ORDER BY weight DESC, priority DESC, id ASC");ResultSet r=p.executeQuery()){while(r.next())out.add(group(r));}return out;});
    }
    public CompletableFuture<Optional<PermissionModels.Group>> group(String id) {
        // Empty when no row has this id.
        return database.query(c->{try(PreparedStatement p=c.prepareStatement("SELECT * FROM permission_groups WHERE id=?")){p.setString(1,id);try(ResultSet r=p.executeQuery()){return r.next()?Optional.of(group(r)):Optional.empty();}}});
    }
    public CompletableFuture<Void> upsertGroup(PermissionModels.Group g) {
        return database.execute(c->{
            // Tries an UPDATE first and inserts only when it touched zero rows, i.e. the id is
            // new. The update path increments the stored revision and ignores g.revision; the
            // insert path uses max(1, g.revision), so revision 0 is stored as 1 and revision 5
            // stays 5. The boolean flag is stored as 1 or 0.
            try(PreparedStatement p=c.prepareStatement("UPDATE permission_groups SET display_name=?,description=?,prefix=?,suffix=?,color=?,weight=?,priority=?,default_group=?,revision=revision+1 WHERE id=?")){p.setString(1,g.displayName());p.setString(2,g.description());p.setString(3,g.prefix());p.setString(4,g.suffix());p.setString(5,g.color());p.setInt(6,g.weight());p.setInt(7,g.priority());p.setInt(8,g.defaultGroup()?1:0);p.setString(9,g.id());if(p.executeUpdate()==0)try(PreparedStatement i=c.prepareStatement("INSERT INTO permission_groups(id,display_name,description,prefix,suffix,color,weight,priority,default_group,revision) VALUES(?,?,?,?,?,?,?,?,?,?)")){i.setString(1,g.id());i.setString(2,g.displayName());i.setString(3,g.description());i.setString(4,g.prefix());i.setString(5,g.suffix());i.setString(6,g.color());i.setInt(7,g.weight());i.setInt(8,g.priority());i.setInt(9,g.defaultGroup()?1:0);i.setLong(10,Math.max(1,g.revision()));i.executeUpdate();}}
            // Clears the default flag on every other group, so after this step g is the only row
            // flagged as default.
            if(g.defaultGroup())try(PreparedStatement p=c.prepareStatement("UPDATE permission_groups SET default_group=0 WHERE id<>? AND default_group<>0")){p.setString(1,g.id());p.executeUpdate();}
            return null;});
    }
    public CompletableFuture<Boolean> deleteGroup(String id) {
        return database.execute(c->{
            // Dependent rows go first: nodes, parent links where the group is either child or
            // parent, then memberships. The result is true only if the group row itself existed,
            // but dependents are removed either way.
            try(PreparedStatement p=c.prepareStatement("DELETE FROM permission_group_nodes WHERE group_id=?")){p.setString(1,id);p.executeUpdate();}
            try(PreparedStatement p=c.prepareStatement("DELETE FROM permission_group_parents WHERE group_id=? OR parent_id=?")){p.setString(1,id);p.setString(2,id);p.executeUpdate();}
            try(PreparedStatement p=c.prepareStatement("DELETE FROM permission_user_groups WHERE group_id=?")){p.setString(1,id);p.executeUpdate();}
            try(PreparedStatement p=c.prepareStatement("DELETE FROM permission_groups WHERE id=?")){p.setString(1,id);return p.executeUpdate()>0;}});
    }

    public CompletableFuture<Map<String,List<String>>> parents() {
        // Collects parent ids per child group, then freezes each list and the map. Map.copyOf does
        // not keep key order, but each list stays sorted by parent_id. Groups without parents have
        // no key.
        return database.query(c->{Map<String,List<String>> out=new LinkedHashMap<>();try(PreparedStatement p=c.prepareStatement("SELECT group_id,parent_id FROM permission_group_parents ORDER BY group_id,parent_id");ResultSet r=p.executeQuery()){while(r.next())out.computeIfAbsent(r.getString(1),k->new ArrayList<>()).add(r.getString(2));}out.replaceAll((k,v)->List.copyOf(v));return Map.copyOf(out);});
    }
    public CompletableFuture<Boolean> addParent(String group,String parent) {
        // A link that already exists returns false without inserting; a new link bumps the child
        // group's revision, not the parent's.
        return database.execute(c->{try(PreparedStatement q=c.prepareStatement("SELECT 1 FROM permission_group_parents WHERE group_id=? AND parent_id=?")){q.setString(1,group);q.setString(2,parent);try(ResultSet r=q.executeQuery()){if(r.next())return false;}}try(PreparedStatement p=c.prepareStatement("INSERT INTO permission_group_parents(group_id,parent_id,revision) VALUES(?,?,1)")){p.setString(1,group);p.setString(2,parent);boolean ok=p.executeUpdate()>0;if(ok)bumpGroup(c,group);return ok;}});
    }
    public CompletableFuture<Boolean> removeParent(String group,String parent) {
        // Revision is bumped only when a link was actually removed.
        return database.execute(c->{try(PreparedStatement p=c.prepareStatement("DELETE FROM permission_group_parents WHERE group_id=? AND parent_id=?")){p.setString(1,group);p.setString(2,parent);boolean ok=p.executeUpdate()>0;if(ok)bumpGroup(c,group);return ok;}});
    }

    public CompletableFuture<List<PermissionModels.Node>> groupNodes(String group) {
        // The owner passed to node is the group id, since the query already filters on it.
        return database.query(c->{List<PermissionModels.Node> out=new ArrayList<>();try(PreparedStatement p=c.prepareStatement("SELECT * FROM permission_group_nodes WHERE group_id=? ORDER BY permission,contexts")){p.setString(1,group);try(ResultSet r=p.executeQuery()){while(r.next())out.add(node(r,group));}}return out;});
    }

    public CompletableFuture<List<PermissionModels.Node>> allGroupNodes() {
        // Each node's owner is read from its own group_id column.
        return database.query(c->{List<PermissionModels.Node> out=new ArrayList<>();try(PreparedStatement p=c.prepareStatement("SELECT * FROM permission_group_nodes ORDER BY group_id,permission");ResultSet r=p.executeQuery()){while(r.next())out.add(node(r,r.getString("group_id")));}return out;});
    }
    public CompletableFuture<Void> setGroupNode(String group,String permission,PermissionState state,String contexts,Long expires) {
        // Deletes any node with the same group, permission and exact contexts string, then inserts
        // unless the state is NOT_SET, so NOT_SET works as removal. Contexts compare as plain
        // strings, which is why a sorted form such as canonicalContexts output matters. The group
        // revision is bumped even when nothing changed.
        return database.execute(c->{deleteNode(c,"permission_group_nodes","group_id",group,permission,contexts);if(state!=PermissionState.NOT_SET)insertNode(c,"permission_group_nodes","group_id",group,permission,state,contexts,expires);bumpGroup(c,group);return null;});
    }

    public CompletableFuture<List<PermissionModels.UserGroup>> userGroups(UUID uuid) {
        // The primary membership sorts first, then insertion order by id.
        return database.query(c->{List<PermissionModels.UserGroup> out=new ArrayList<>();try(PreparedStatement p=c.prepareStatement("SELECT * FROM permission_user_groups WHERE user_uuid=? ORDER BY primary_group DESC,id ASC")){p.setString(1,uuid.toString());try(ResultSet r=p.executeQuery()){while(r.next())out.add(userGroup(r));}}return out;});
    }
    public CompletableFuture<Void> addUserGroup(UUID uuid,String group,boolean primary,Long expires) {
        // A primary add first clears primary on all of the user's memberships. The existing row
        // for this group is then deleted and reinserted, so re-adding replaces its primary flag
        // and expiry and resets revision to 1. Example: with admin primary, adding mod as primary
        // leaves admin non-primary and mod primary.
        return database.execute(c->{if(primary)try(PreparedStatement p=c.prepareStatement("UPDATE permission_user_groups SET primary_group=0 WHERE user_uuid=?")){p.setString(1,uuid.toString());p.executeUpdate();}try(PreparedStatement d=c.prepareStatement("DELETE FROM permission_user_groups WHERE user_uuid=? AND group_id=?")){d.setString(1,uuid.toString());d.setString(2,group);d.executeUpdate();}try(PreparedStatement p=c.prepareStatement("INSERT INTO permission_user_groups(user_uuid,group_id,primary_group,expires_at,revision) VALUES(?,?,?,?,1)")){p.setString(1,uuid.toString());p.setString(2,group);p.setInt(3,primary?1:0);nullableLong(p,4,expires);p.executeUpdate();}return null;});
    }
    /**
     * True only if a membership row was deleted.
     */
    public CompletableFuture<Boolean> removeUserGroup(UUID uuid,String group) { return database.execute(c->{try(PreparedStatement p=c.prepareStatement("DELETE FROM permission_user_groups WHERE user_uuid=? AND group_id=?")){p.setString(1,uuid.toString());p.setString(2,group);return p.executeUpdate()>0;}}); }
    public CompletableFuture<Boolean> setPrimary(UUID uuid,String group) {
        // All primary flags are cleared before one is set. If the user is not in the group, the
        // result is false and the user is left with no primary group.
        return database.execute(c->{try(PreparedStatement p=c.prepareStatement("UPDATE permission_user_groups SET primary_group=0 WHERE user_uuid=?")){p.setString(1,uuid.toString());p.executeUpdate();}try(PreparedStatement p=c.prepareStatement("UPDATE permission_user_groups SET primary_group=1,revision=revision+1 WHERE user_uuid=? AND group_id=?")){p.setString(1,uuid.toString());p.setString(2,group);return p.executeUpdate()>0;}});
    }

    public CompletableFuture<List<PermissionModels.Node>> userNodes(UUID uuid) {
        // Node owner is the UUID string.
        return database.query(c->{List<PermissionModels.Node> out=new ArrayList<>();try(PreparedStatement p=c.prepareStatement("SELECT * FROM permission_user_nodes WHERE user_uuid=? ORDER BY permission,contexts")){p.setString(1,uuid.toString());try(ResultSet r=p.executeQuery()){while(r.next())out.add(node(r,uuid.toString()));}}return out;});
    }
    public CompletableFuture<Void> setUserNode(UUID uuid,String permission,PermissionState state,String contexts,Long expires) {
        // Same delete-then-insert rule as group nodes, but no revision is bumped.
        String u=uuid.toString(); return database.execute(c->{deleteNode(c,"permission_user_nodes","user_uuid",u,permission,contexts);if(state!=PermissionState.NOT_SET)insertNode(c,"permission_user_nodes","user_uuid",u,permission,state,contexts,expires);return null;});
    }

    public CompletableFuture<List<PermissionModels.GroupMember>> allGroupMembers() {
        // The left join keeps members with no players row. Their name falls back to the first 8
        // characters of the UUID string, and a blank stored name gets the same fallback.
        // UUID.fromString throws on a malformed stored value.
        return database.query(c->{List<PermissionModels.GroupMember> out=new ArrayList<>();try(PreparedStatement p=c.prepareStatement("SELECT ug.user_uuid,ug.group_id,ug.primary_group,ug.expires_at,p.name FROM permission_user_groups ug LEFT JOIN players p ON p.uuid=ug.user_uuid ORDER BY ug.group_id,ug.primary_group DESC,COALESCE(p.name,ug.user_uuid)");ResultSet r=p.executeQuery()){while(r.next()){String raw=r.getString("user_uuid");UUID uuid=UUID.fromString(raw);String name=r.getString("name");if(name==null||name.isBlank())name=raw.substring(0,Math.min(8,raw.length()));out.add(new PermissionModels.GroupMember(uuid,name,r.getString("group_id"),r.getInt("primary_group")!=0,false,nullableLong(r,"expires_at")));}}return out;});
    }

    public CompletableFuture<PermissionModels.PermissionStats> stats() {
        return database.query(c->{
            // One timestamp is taken and reused, so every count uses the same cutoff. It is
            // written into the SQL text as a plain number.
            long now=System.currentTimeMillis();
            long groups=count(c,"SELECT COUNT(*) FROM permission_groups");
            // Active nodes are those with no expiry or an expiry in the future, summed across
            // group and user nodes; memberships are not counted here.
            long nodes=count(c,"SELECT COUNT(*) FROM permission_group_nodes WHERE expires_at IS NULL OR expires_at>"+now)+count(c,"SELECT COUNT(*) FROM permission_user_nodes WHERE expires_at IS NULL OR expires_at>"+now);
            // Counts users with at least one active direct node.
            long direct=count(c,"SELECT COUNT(DISTINCT user_uuid) FROM permission_user_nodes WHERE expires_at IS NULL OR expires_at>"+now);
            // NULL expiries fail the comparison, so only temporary rows still in force are
            // counted, including memberships.
            long temp=count(c,"SELECT COUNT(*) FROM permission_group_nodes WHERE expires_at>"+now)+count(c,"SELECT COUNT(*) FROM permission_user_nodes WHERE expires_at>"+now)+count(c,"SELECT COUNT(*) FROM permission_user_groups WHERE expires_at>"+now);
            long players=count(c,"SELECT COUNT(*) FROM players");
            return new PermissionModels.PermissionStats(groups,nodes,direct,temp,players);
        });
    }
    public CompletableFuture<Void> duplicateGroup(String source,String target,String displayName) {
        return database.execute(c->{
            // Copying a group onto itself and overwriting an existing target are both rejected
            // before anything is written.
            if(source.equals(target)) throw new IllegalArgumentException("Source and target group must differ.");
            try(PreparedStatement q=c.prepareStatement("SELECT 1 FROM permission_groups WHERE id=?")){q.setString(1,target);try(ResultSet r=q.executeQuery()){if(r.next())throw new IllegalArgumentException("Target group already exists.");}}
            // The copied row never becomes the default group and starts at revision 1. A missing
            // or blank display name becomes the source name plus " Copy", e.g. "Admin" gives
            // "Admin Copy".
            try(PreparedStatement q=c.prepareStatement("SELECT * FROM permission_groups WHERE id=?")){q.setString(1,source);try(ResultSet r=q.executeQuery()){if(!r.next())throw new IllegalArgumentException("Source group not found.");try(PreparedStatement i=c.prepareStatement("INSERT INTO permission_groups(id,display_name,description,prefix,suffix,color,weight,priority,default_group,revision) VALUES(?,?,?,?,?,?,?,?,0,1)")){i.setString(1,target);i.setString(2,displayName==null||displayName.isBlank()?r.getString("display_name")+" Copy":displayName);i.setString(3,r.getString("description"));i.setString(4,r.getString("prefix"));i.setString(5,r.getString("suffix"));i.setString(6,r.getString("color"));i.setInt(7,r.getInt("weight"));i.setInt(8,r.getInt("priority"));i.executeUpdate();}}}
            // Parent links are copied as one batch; an empty source list runs an empty batch.
            try(PreparedStatement p=c.prepareStatement("SELECT parent_id FROM permission_group_parents WHERE group_id=?")){p.setString(1,source);try(ResultSet r=p.executeQuery();PreparedStatement i=c.prepareStatement("INSERT INTO permission_group_parents(group_id,parent_id,revision) VALUES(?,?,1)")){while(r.next()){i.setString(1,target);i.setString(2,r.getString(1));i.addBatch();}i.executeBatch();}}
            // Nodes keep their state, contexts and expiry; nullableLong carries a NULL expiry
            // through as NULL rather than 0.
            try(PreparedStatement p=c.prepareStatement("SELECT permission,state,contexts,expires_at FROM permission_group_nodes WHERE group_id=?")){p.setString(1,source);try(ResultSet r=p.executeQuery();PreparedStatement i=c.prepareStatement("INSERT INTO permission_group_nodes(group_id,permission,state,contexts,expires_at,revision) VALUES(?,?,?,?,?,1)")){while(r.next()){i.setString(1,target);i.setString(2,r.getString("permission"));i.setString(3,r.getString("state"));i.setString(4,r.getString("contexts"));Long expiry=nullableLong(r,"expires_at");nullableLong(i,5,expiry);i.addBatch();}i.executeBatch();}}
            return null;
        });
    }
    /**
     * Returns 0 when the query yields no row.
     */
    private static long count(Connection c,String sql)throws SQLException{try(PreparedStatement p=c.prepareStatement(sql);ResultSet r=p.executeQuery()){return r.next()?r.getLong(1):0L;}}

    public CompletableFuture<Integer> cleanupExpired(long now) {
        // Removes rows whose expiry is at or before now from all three tables and returns the
        // total. NULL expiries are kept, and no group revision is bumped.
        return database.execute(c->{int n=0;for(String table:List.of("permission_group_nodes","permission_user_nodes","permission_user_groups"))try(PreparedStatement p=c.prepareStatement("DELETE FROM "+table+" WHERE expires_at IS NOT NULL AND expires_at<=?")){p.setLong(1,now);n+=p.executeUpdate();}return n;});
    }
    private static void bumpGroup(Connection c,String group)throws SQLException{try(PreparedStatement p=c.prepareStatement("UPDATE permission_groups SET revision=revision+1 WHERE id=?")){p.setString(1,group);p.executeUpdate();}}
    /**
     * Table and column names are concatenated into the SQL, and only the fixed names above are
     * passed in.
     */
    private void deleteNode(Connection c,String table,String ownerCol,String owner,String permission,String contexts)throws SQLException{try(PreparedStatement p=c.prepareStatement("DELETE FROM "+table+" WHERE "+ownerCol+"=? AND permission=? AND contexts=?")){p.setString(1,owner);p.setString(2,permission);p.setString(3,contexts);p.executeUpdate();}}
    private void insertNode(Connection c,String table,String ownerCol,String owner,String permission,PermissionState state,String contexts,Long expires)throws SQLException{try(PreparedStatement p=c.prepareStatement("INSERT INTO "+table+"("+ownerCol+",permission,state,contexts,expires_at,revision) VALUES(?,?,?,?,?,1)")){p.setString(1,owner);p.setString(2,permission);p.setString(3,state.name());p.setString(4,contexts);nullableLong(p,5,expires);p.executeUpdate();}}
    /**
     * Writes SQL NULL for a null value, so "no expiry" is stored as NULL rather than 0.
     */
    private static void nullableLong(PreparedStatement p,int i,Long v)throws SQLException{if(v==null)p.setNull(i,java.sql.Types.BIGINT);else p.setLong(i,v);}
    /**
     * getLong returns 0 for NULL, so wasNull is what tells "no value" apart from a stored 0.
     */
    private static Long nullableLong(ResultSet r,String c)throws SQLException{long v=r.getLong(c);return r.wasNull()?null:v;}
    private static PermissionModels.Group group(ResultSet r)throws SQLException{return new PermissionModels.Group(r.getString("id"),r.getString("display_name"),r.getString("description"),r.getString("prefix"),r.getString("suffix"),r.getString("color"),r.getInt("weight"),r.getInt("priority"),r.getInt("default_group")!=0,r.getLong("revision"));}
    /**
     * PermissionState.valueOf throws for a state string that is not a known constant name.
     */
    private static PermissionModels.Node node(ResultSet r,String owner)throws SQLException{return new PermissionModels.Node(r.getLong("id"),owner,r.getString("permission"),PermissionState.valueOf(r.getString("state")),r.getString("contexts"),nullableLong(r,"expires_at"),r.getLong("revision"));}
    private static PermissionModels.UserGroup userGroup(ResultSet r)throws SQLException{return new PermissionModels.UserGroup(r.getLong("id"),UUID.fromString(r.getString("user_uuid")),r.getString("group_id"),r.getInt("primary_group")!=0,nullableLong(r,"expires_at"),r.getLong("revision"));}
}
