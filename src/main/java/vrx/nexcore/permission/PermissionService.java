/*
 * Answers permission questions for players and groups and pushes the answers into Bukkit
 * permission attachments. Group-wide data (groups, parent lists and group nodes) comes from the
 * repository through reloadGlobal and is kept as whole-map volatile fields. Per-player snapshots
 * of memberships and direct nodes are built by load and kept in a cache. resolve reads a snapshot
 * and ranks every matching node, with user nodes taking precedence over group nodes. Each write
 * goes through the repository, then reloads the group data or the one user, then re-applies
 * attachments; attachment work runs only while the runtime flag is set, and on the server main
 * thread.
 */
package vrx.nexcore.permission;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.module.permissions.PermissionRuleUtil;
import vrx.nexcore.module.permissions.PermissionState;

public final class PermissionService {
    private final Plugin plugin;
    private final PermissionRepository repository;
    private final String serverId;
    /**
     * Snapshots built by load, keyed by player UUID. resolve(UUID, ...) returns NOT_SET for a
     * player with no entry here, so a player who was never loaded has no decisions.
     */
    private final Map<UUID, vrx.nexcore.module.permissions.PermissionModels.UserSnapshot> cache = new ConcurrentHashMap<>();
    /**
     * Holds at most one attachment per player; applyAttachment replaces it and detach removes it.
     */
    private final Map<UUID, PermissionAttachment> attachments = new ConcurrentHashMap<>();
    /**
     * These three maps are only ever replaced whole, never changed in place, so readers can use
     * them without locking.
     */
    private volatile Map<String, vrx.nexcore.module.permissions.PermissionModels.Group> groups = Map.of();
    private volatile Map<String, List<String>> parents = Map.of();
    private volatile Map<String, List<vrx.nexcore.module.permissions.PermissionModels.Node>> groupNodes = Map.of();
    /**
     * Gates attach, refreshOnline and the refresh step of invalidate and invalidateAll; while
     * false, no attachments are built.
     */
    private volatile boolean runtimeActive;

    public PermissionService(Plugin plugin, PermissionRepository repository, String serverId) {
        this.plugin = Objects.requireNonNull(plugin);
        this.repository = Objects.requireNonNull(repository);
        // The server id is lowercased later and sent as the "server" context when attachments are
        // built.
        this.serverId = serverId == null ? "local" : serverId;
    }

    /**
     * Starts all three repository queries at once and assigns the fields only after every query
     * has completed.
     */
    public CompletableFuture<Void> reloadGlobal() {
        var g = repository.groups();
        var p = repository.parents();
        var n = repository.allGroupNodes();
        return CompletableFuture.allOf(g, p, n).thenAccept(v -> {
            // If an id appears more than once, the merge keeps the first group seen.
            this.groups = Map.copyOf(g.join().stream().collect(Collectors.toMap(vrx.nexcore.module.permissions.PermissionModels.Group::id, Function.identity(), (a,b)->a, LinkedHashMap::new)));
            this.parents = p.join();
            Map<String, List<vrx.nexcore.module.permissions.PermissionModels.Node>> by = new LinkedHashMap<>();
            // Groups the flat node list by owner, and resolve looks these lists up by group id.
            for (vrx.nexcore.module.permissions.PermissionModels.Node node : n.join()) by.computeIfAbsent(node.owner(), k -> new ArrayList<>()).add(node);
            by.replaceAll((k,x)->List.copyOf(x));
            this.groupNodes = Map.copyOf(by);
        });
    }

    /**
     * Expired memberships and nodes are dropped here, and group inheritance is flattened once so
     * that resolve does not walk the parent graph.
     */
    public CompletableFuture<vrx.nexcore.module.permissions.PermissionModels.UserSnapshot> load(UUID uuid) {
        var ug = repository.userGroups(uuid);
        var un = repository.userNodes(uuid);
        return CompletableFuture.allOf(ug, un).thenApply(v -> {
            // A single timestamp is used for both expiry filters so that memberships and nodes are
            // judged at the same instant.
            long now = System.currentTimeMillis();
            List<vrx.nexcore.module.permissions.PermissionModels.UserGroup> memberships = new ArrayList<>(ug.join().stream()
                .filter(x -> x.expiresAt()==null || x.expiresAt() > now).toList());
            vrx.nexcore.module.permissions.PermissionModels.Group defaultGroup = groups.values().stream()
                .filter(vrx.nexcore.module.permissions.PermissionModels.Group::defaultGroup).findFirst().orElse(null);
            // The default group is added in memory when it is missing. It is marked primary only
            // if the player has no other live membership: with memberships [vip] it is added with
            // primary=false, and with none it is added with primary=true. While groups is still
            // empty, before reloadGlobal finishes, no default group is added.
            if (defaultGroup != null && memberships.stream().noneMatch(m -> m.groupId().equals(defaultGroup.id()))) {
                memberships.add(new vrx.nexcore.module.permissions.PermissionModels.UserGroup(0, uuid, defaultGroup.id(), memberships.isEmpty(), null, defaultGroup.revision()));
            }
            LinkedHashSet<String> resolvedIds = new LinkedHashSet<>();
            // Each membership gets a fresh visiting set. The LinkedHashSet keeps each group at its
            // first position, so earlier memberships and their ancestors come first.
            for (vrx.nexcore.module.permissions.PermissionModels.UserGroup m : memberships) {
                collectGroup(m.groupId(), resolvedIds, new HashSet<>());
            }
            List<vrx.nexcore.module.permissions.PermissionModels.Group> resolved = resolvedIds.stream().map(groups::get).filter(Objects::nonNull).toList();
            // The snapshot stores the parents map as it is now, alongside the filtered memberships
            // and nodes.
            vrx.nexcore.module.permissions.PermissionModels.UserSnapshot snap = new vrx.nexcore.module.permissions.PermissionModels.UserSnapshot(uuid, List.copyOf(memberships),
                un.join().stream().filter(x -> x.expiresAt()==null || x.expiresAt() > now).toList(), resolved, parents, now);
            cache.put(uuid, snap);
            return snap;
        });
    }

    /**
     * Depth-first, pre-order walk that adds a group and then its parents. An unknown id is skipped
     * together with its parents. For a→[b,c], b→[d], c→[d], the result is a, b, d, c.
     */
    private void collectGroup(String id, Set<String> out, Set<String> visiting) {
        if (id == null || !groups.containsKey(id)) return;
        // visiting holds only the current path, so a cycle such as a→b→a stops here instead of
        // recursing forever.
        if (!visiting.add(id)) return;
        out.add(id);
        for (String parent : parents.getOrDefault(id, List.of())) collectGroup(parent, out, visiting);
        // The id leaves the path on the way back up, so a diamond can still reach a shared
        // ancestor through its second branch; out keeps that ancestor at its first position.
        visiting.remove(id);
    }

    public Optional<vrx.nexcore.module.permissions.PermissionModels.UserSnapshot> cached(UUID uuid) { return Optional.ofNullable(cache.get(uuid)); }
    /**
     * When the runtime is inactive, the player stays uncached until something calls load.
     */
    public void invalidate(UUID uuid) {
        cache.remove(uuid);
        if (runtimeActive) refreshOnline(uuid);
    }
    /**
     * Clears every snapshot and, when the runtime is active, reloads each online player. Reading
     * the online player list requires the main thread, so the work is scheduled there when the
     * call comes from another thread.
     */
    public void invalidateAll() {
        cache.clear();
        if (!runtimeActive) return;
        Runnable refresh = () -> Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getUniqueId)
                .toList().forEach(this::refreshOnline);
        if (Bukkit.isPrimaryThread()) refresh.run();
        else Bukkit.getScheduler().runTask(plugin, refresh);
    }

    /**
     * The flag must be set before invalidateAll, because invalidateAll and refreshOnline return
     * early while it is false.
     */
    public void activateRuntime() {
        runtimeActive = true;
        invalidateAll();
    }

    public void deactivateRuntime() {
        runtimeActive = false;
        // The keys are copied first because detach removes entries from attachments while the loop
        // runs. detach also drops each player's cached snapshot.
        Runnable detachAll = () -> new ArrayList<>(attachments.keySet()).forEach(this::detach);
        if (Bukkit.isPrimaryThread()) detachAll.run();
        else Bukkit.getScheduler().runTask(plugin, detachAll);
    }

    public boolean runtimeActive() { return runtimeActive; }

    public vrx.nexcore.module.permissions.PermissionModels.Decision resolve(UUID uuid, String permission, Map<String,String> contexts) {
        vrx.nexcore.module.permissions.PermissionModels.UserSnapshot snap = cache.get(uuid);
        if (snap == null) return new vrx.nexcore.module.permissions.PermissionModels.Decision(PermissionState.NOT_SET, List.of());
        return resolve(snap, permission, contexts);
    }

    /**
     * User nodes are checked on their own first, and any matching user node decides the result
     * without looking at groups. Within that list, weight, priority and depth are all equal, so
     * the most specific node wins and DENY wins a tie. Otherwise, matching nodes from every
     * resolved group compete together in decision.
     */
    public vrx.nexcore.module.permissions.PermissionModels.Decision resolve(vrx.nexcore.module.permissions.PermissionModels.UserSnapshot snap,
                                                                            String permission, Map<String,String> contexts) {
        String requested = PermissionRuleUtil.normalizePermission(permission);
        Map<String,String> ctx = normalizedContexts(contexts);
        List<vrx.nexcore.module.permissions.PermissionModels.Source> direct = candidates(snap.directNodes(), "USER", snap.uuid().toString(), requested, ctx, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        if (!direct.isEmpty()) return decision(direct);
        List<vrx.nexcore.module.permissions.PermissionModels.Source> all = new ArrayList<>();
        // Depth means distance from a directly held group, not position in resolvedGroups.
        Map<String,Integer> depth = depths(snap.groups());
        for (vrx.nexcore.module.permissions.PermissionModels.Group g : snap.resolvedGroups()) {
            all.addAll(candidates(groupNodes.getOrDefault(g.id(), List.of()), "GROUP", g.id(), requested, ctx,
                    depth.getOrDefault(g.id(), 0), g.weight(), g.priority()));
        }
        return all.isEmpty() ? new vrx.nexcore.module.permissions.PermissionModels.Decision(PermissionState.NOT_SET, List.of()) : decision(all);
    }

    public boolean has(UUID uuid, String permission, Map<String,String> contexts) { return resolve(uuid, permission, contexts).allowed(); }

    /**
     * Here depth counts each group's position in collectGroup order, not its distance. For
     * a→[b,c], b→[d], the depths are a=0, b=1, d=2, c=3. An unknown groupId produces no candidates
     * and returns NOT_SET.
     */
    public vrx.nexcore.module.permissions.PermissionModels.Decision resolveGroup(String groupId, String permission, Map<String,String> contexts) {
        String requested = PermissionRuleUtil.normalizePermission(permission);
        Map<String,String> ctx = normalizedContexts(contexts);
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        collectGroup(groupId, ids, new HashSet<>());
        List<vrx.nexcore.module.permissions.PermissionModels.Source> all = new ArrayList<>();
        int depth = 0;
        for (String id : ids) {
            vrx.nexcore.module.permissions.PermissionModels.Group g = groups.get(id);
            if (g != null) all.addAll(candidates(groupNodes.getOrDefault(id, List.of()), "GROUP", id, requested, ctx, depth++, g.weight(), g.priority()));
        }
        return all.isEmpty() ? new vrx.nexcore.module.permissions.PermissionModels.Decision(PermissionState.NOT_SET, List.of()) : decision(all);
    }

    public boolean groupHas(String groupId, String permission, Map<String,String> contexts) { return resolveGroup(groupId, permission, contexts).allowed(); }

    /**
     * Sorts the list in place and returns the first source's state, together with the whole ranked
     * list as the explanation. Callers pass a fresh list that is not empty. A more specific node
     * beats any weight. At equal specificity the heavier group wins, then higher priority, then
     * smaller depth. DENY beats other states only when all of these tie, and the owner name is the
     * last tie-break.
     */
    private vrx.nexcore.module.permissions.PermissionModels.Decision decision(List<vrx.nexcore.module.permissions.PermissionModels.Source> list) {
        // Each reversal sits inside its own thenComparing, so it flips only that key; calling
        // reversed() on the chain would flip every earlier key as well.
        list.sort(Comparator
                .comparingInt(vrx.nexcore.module.permissions.PermissionModels.Source::specificity).reversed()
                .thenComparing(Comparator.comparingInt(vrx.nexcore.module.permissions.PermissionModels.Source::weight).reversed())
                .thenComparing(Comparator.comparingInt(vrx.nexcore.module.permissions.PermissionModels.Source::priority).reversed())
                .thenComparingInt(vrx.nexcore.module.permissions.PermissionModels.Source::depth)
                .thenComparingInt(s -> s.state() == PermissionState.DENY ? 0 : 1)
                .thenComparing(vrx.nexcore.module.permissions.PermissionModels.Source::owner));
        // getFirst throws on an empty list, which is why both resolve paths check for emptiness
        // before calling this.
        vrx.nexcore.module.permissions.PermissionModels.Source winner = list.getFirst();
        return new vrx.nexcore.module.permissions.PermissionModels.Decision(winner.state(), List.copyOf(list));
    }

    /**
     * Turns each node that is live, matches the context and matches the permission into a Source.
     * The Source carries the node's own permission string and contexts plus the owner-level
     * ranking values passed in.
     */
    private List<vrx.nexcore.module.permissions.PermissionModels.Source> candidates(List<vrx.nexcore.module.permissions.PermissionModels.Node> nodes, String kind, String owner, String requested,
                                                                                    Map<String,String> ctx, int depth, int weight, int priority) {
        // Expiry is checked again at resolve time because snapshots and group node lists are
        // loaded earlier and can outlive a node's expiry.
        long now = System.currentTimeMillis();
        List<vrx.nexcore.module.permissions.PermissionModels.Source> out = new ArrayList<>();
        for (vrx.nexcore.module.permissions.PermissionModels.Node n : nodes) {
            if (n.expiresAt()!=null && n.expiresAt()<=now) continue;
            if (!PermissionRuleUtil.contextMatches(n.contexts(), ctx)) continue;
            int spec = PermissionRuleUtil.matchSpecificity(n.permission(), requested);
            // matchSpecificity reports a non-match as a negative value; any value of zero or more
            // is a match and becomes the sort key.
            if (spec < 0) continue;
            out.add(new vrx.nexcore.module.permissions.PermissionModels.Source(kind, owner, n.permission(), n.state(), n.contexts(), depth, weight, priority, spec));
        }
        return out;
    }

    /**
     * Breadth-first search from each membership at depth 0, following parents at +1 each step,
     * keeping the smallest depth found for every group.
     */
    private Map<String,Integer> depths(List<vrx.nexcore.module.permissions.PermissionModels.UserGroup> memberships) {
        Map<String,Integer> d = new HashMap<>();
        ArrayDeque<Map.Entry<String,Integer>> q = new ArrayDeque<>();
        for (vrx.nexcore.module.permissions.PermissionModels.UserGroup m : memberships) q.add(Map.entry(m.groupId(), 0));
        while (!q.isEmpty()) {
            Map.Entry<String,Integer> e = q.remove();
            Integer old = d.get(e.getKey());
            // A group is expanded again only if it was reached at a strictly smaller depth. That
            // also ends cycles, because depth keeps growing around a loop. For memberships x and y
            // with x→[y], y keeps 0 and the later 1 is skipped.
            if (old != null && old <= e.getValue()) continue;
            d.put(e.getKey(), e.getValue());
            for (String p : parents.getOrDefault(e.getKey(), List.of())) q.add(Map.entry(p, e.getValue()+1));
        }
        return d;
    }

    /**
     * An invalid id throws straight away instead of returning a failed future.
     */
    public CompletableFuture<Void> createOrUpdateGroup(vrx.nexcore.module.permissions.PermissionModels.Group group) { validateGroupId(group.id()); return repository.upsertGroup(group).thenCompose(v -> reloadGlobal()).thenRun(this::invalidateAll); }
    public CompletableFuture<Boolean> deleteGroup(String id) {
        validateGroupId(id);
        vrx.nexcore.module.permissions.PermissionModels.Group existing = groups.get(id);
        // The default-group guard checks the in-memory groups map, not the repository.
        if (existing != null && existing.defaultGroup())
            return CompletableFuture.failedFuture(new IllegalArgumentException("The default group cannot be deleted."));
        // whenComplete refreshes every player even when the delete or the reload fails.
        return repository.deleteGroup(id).thenCompose(ok -> reloadGlobal().thenApply(v -> ok)).whenComplete((x,e)->invalidateAll());
    }
    /**
     * Checks run in order: id format, self-inheritance, both groups known, then the cycle test on
     * the current in-memory parents. Each failure returns a failed future without touching the
     * repository.
     */
    public CompletableFuture<Boolean> addParent(String group, String parent) { validateGroupId(group); validateGroupId(parent); if (group.equals(parent)) return CompletableFuture.failedFuture(new IllegalArgumentException("A group cannot inherit itself.")); if (!groups.containsKey(group) || !groups.containsKey(parent)) return CompletableFuture.failedFuture(new IllegalArgumentException("Unknown group.")); if (PermissionGraphUtil.wouldCreateCycle(parents, group, parent)) return CompletableFuture.failedFuture(new IllegalArgumentException("Group inheritance cycle detected.")); return repository.addParent(group, parent).thenCompose(ok -> reloadGlobal().thenApply(v -> ok)).whenComplete((x,e)->invalidateAll()); }
    public CompletableFuture<Boolean> removeParent(String group, String parent) { return repository.removeParent(group, parent).thenCompose(ok -> reloadGlobal().thenApply(v -> ok)).whenComplete((x,e)->invalidateAll()); }
    /**
     * The permission and contexts are normalized before storage, using the same
     * normalizePermission that resolve applies to requested permissions.
     */
    public CompletableFuture<Void> setGroupNode(String group, String permission, PermissionState state, String contexts, Long expiresAt) { if (!groups.containsKey(group)) return CompletableFuture.failedFuture(new IllegalArgumentException("Unknown group.")); String node = PermissionRuleUtil.normalizePermission(permission); String ctx = PermissionRuleUtil.canonicalContexts(contexts); return repository.setGroupNode(group, node, state, ctx, expiresAt).thenCompose(v -> reloadGlobal()).thenRun(this::invalidateAll); }
    /**
     * Only this user is reloaded and refreshed; refreshOnline does nothing for offline players or
     * while the runtime is inactive.
     */
    public CompletableFuture<Void> setUserNode(UUID uuid, String permission, PermissionState state, String contexts, Long expiresAt) { String node = PermissionRuleUtil.normalizePermission(permission); String ctx = PermissionRuleUtil.canonicalContexts(contexts); return repository.setUserNode(uuid, node, state, ctx, expiresAt).thenCompose(v -> load(uuid)).thenRun(() -> refreshOnline(uuid)); }
    public CompletableFuture<Void> addUserGroup(UUID uuid, String group, boolean primary, Long expiresAt) { if (!groups.containsKey(group)) return CompletableFuture.failedFuture(new IllegalArgumentException("Unknown group.")); return repository.addUserGroup(uuid, group, primary, expiresAt).thenCompose(v -> load(uuid)).thenRun(() -> refreshOnline(uuid)); }
    /**
     * The refresh runs whether or not the repository call or the reload succeeded.
     */
    public CompletableFuture<Boolean> removeUserGroup(UUID uuid, String group) { return repository.removeUserGroup(uuid, group).thenCompose(ok -> load(uuid).thenApply(v -> ok)).whenComplete((x, e) -> refreshOnline(uuid)); }
    public CompletableFuture<Boolean> setPrimary(UUID uuid, String group) { return repository.setPrimary(uuid, group).thenCompose(ok -> load(uuid).thenApply(v -> ok)).whenComplete((x, e) -> refreshOnline(uuid)); }

    /**
     * A live membership row counts if its group is groupId itself or inherits it through parents.
     * The expiry instant is taken when the call is made, not when the rows arrive.
     */
    public CompletableFuture<List<vrx.nexcore.module.permissions.PermissionModels.GroupMember>> groupMembers(String groupId) {
        validateGroupId(groupId);
        long now = System.currentTimeMillis();
        return repository.allGroupMembers().thenApply(rows -> {
            LinkedHashMap<UUID, vrx.nexcore.module.permissions.PermissionModels.GroupMember> result = new LinkedHashMap<>();
            for (vrx.nexcore.module.permissions.PermissionModels.GroupMember row : rows) {
                if (row.expiresAt() != null && row.expiresAt() <= now) continue;
                boolean direct = row.sourceGroup().equals(groupId);
                boolean inherited = !direct && inherits(row.sourceGroup(), groupId, new HashSet<>());
                if (!direct && !inherited) continue;
                vrx.nexcore.module.permissions.PermissionModels.GroupMember normalized = new vrx.nexcore.module.permissions.PermissionModels.GroupMember(row.uuid(), row.name(), row.sourceGroup(), row.primary(), inherited, row.expiresAt());
                vrx.nexcore.module.permissions.PermissionModels.GroupMember old = result.get(row.uuid());
                // && binds tighter than ||, so an existing entry is replaced only when it is
                // inherited and the new row is direct. Otherwise the first row seen for a user is
                // kept.
                if (old == null || old.inherited() && !normalized.inherited()) result.put(row.uuid(), normalized);
            }
            return result.values().stream().sorted(Comparator
                    .comparing(vrx.nexcore.module.permissions.PermissionModels.GroupMember::name, String.CASE_INSENSITIVE_ORDER)).toList();
        });
    }

    /**
     * Each live row credits its user to its group and to every ancestor. Sets count a user once
     * even when several memberships lead to the same group. Every known group gets an entry, zero
     * included.
     */
    public CompletableFuture<Map<String,Integer>> groupMemberCounts() {
        long now = System.currentTimeMillis();
        return repository.allGroupMembers().thenApply(rows -> {
            Map<String, Set<UUID>> counts = new LinkedHashMap<>();
            for (vrx.nexcore.module.permissions.PermissionModels.GroupMember row : rows) {
                if (row.expiresAt() != null && row.expiresAt() <= now) continue;
                LinkedHashSet<String> resolved = new LinkedHashSet<>();
                collectGroup(row.sourceGroup(), resolved, new HashSet<>());
                for (String id : resolved) counts.computeIfAbsent(id, k -> new HashSet<>()).add(row.uuid());
            }
            Map<String,Integer> out = new LinkedHashMap<>();
            groups.keySet().forEach(id -> out.put(id, counts.getOrDefault(id, Set.of()).size()));
            return Map.copyOf(out);
        });
    }

    public CompletableFuture<vrx.nexcore.module.permissions.PermissionModels.PermissionStats> stats() { return repository.stats(); }

    /**
     * The existence checks use the in-memory groups map, then the repository copies the group and
     * everything is reloaded.
     */
    public CompletableFuture<Void> duplicateGroup(String source, String target, String displayName) {
        validateGroupId(source);
        validateGroupId(target);
        if (!groups.containsKey(source)) return CompletableFuture.failedFuture(new IllegalArgumentException("Source group not found."));
        if (groups.containsKey(target)) return CompletableFuture.failedFuture(new IllegalArgumentException("Target group already exists."));
        return repository.duplicateGroup(source, target, displayName).thenCompose(v -> reloadGlobal()).thenRun(this::invalidateAll);
    }


    /**
     * Returns true only when target is a strict ancestor of source. visiting is never emptied
     * during a call, so each group is explored at most once; only reachability matters here.
     */
    private boolean inherits(String source, String target, Set<String> visiting) {
        if (source == null || target == null || !visiting.add(source)) return false;
        for (String parent : parents.getOrDefault(source, List.of())) {
            if (parent.equals(target) || inherits(parent, target, visiting)) return true;
        }
        return false;
    }

    public CompletableFuture<Integer> cleanupExpired() {
        return repository.cleanupExpired(System.currentTimeMillis()).thenCompose(n -> {
            // When the repository reports zero, the reload and refresh are skipped.
            if (n == 0) return CompletableFuture.completedFuture(0);
            return reloadGlobal().thenApply(v -> { invalidateAll(); return n; });
        });
    }

    public Optional<vrx.nexcore.module.permissions.PermissionModels.Group> group(String id) { return Optional.ofNullable(groups.get(id)); }
    /**
     * Sorted by weight from highest to lowest, then by id.
     */
    public List<vrx.nexcore.module.permissions.PermissionModels.Group> groups() { return groups.values().stream().sorted(Comparator.comparingInt(vrx.nexcore.module.permissions.PermissionModels.Group::weight).reversed().thenComparing(vrx.nexcore.module.permissions.PermissionModels.Group::id)).toList(); }
    public List<String> parents(String group) { return parents.getOrDefault(group, List.of()); }
    public List<vrx.nexcore.module.permissions.PermissionModels.Node> groupNodes(String group) { return groupNodes.getOrDefault(group, List.of()); }
    /**
     * Goes straight to the repository, so expired rows are not filtered out as they are in load.
     */
    public CompletableFuture<List<vrx.nexcore.module.permissions.PermissionModels.Node>> userNodes(UUID uuid) { return repository.userNodes(uuid); }
    public CompletableFuture<List<vrx.nexcore.module.permissions.PermissionModels.UserGroup>> userGroups(UUID uuid) { return repository.userGroups(uuid); }

    /**
     * Collects permissions from plugin descriptors first, then any other registered permissions
     * under the label "Runtime/Bukkit". Names are compared in lowercase to remove duplicates, but
     * each entry keeps the name's original case. The result is sorted by plugin name, ignoring
     * case, then by node.
     */
    public List<vrx.nexcore.module.permissions.PermissionModels.DiscoveredPermission> discover() {
        List<vrx.nexcore.module.permissions.PermissionModels.DiscoveredPermission> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            for (org.bukkit.permissions.Permission perm : p.getDescription().getPermissions()) {
                String node = perm.getName().toLowerCase(Locale.ROOT);
                if (seen.add(node)) out.add(discovered(p.getName(), perm));
            }
        }
        for (org.bukkit.permissions.Permission perm : Bukkit.getPluginManager().getPermissions()) {
            String node = perm.getName().toLowerCase(Locale.ROOT);
            if (seen.add(node)) out.add(discovered("Runtime/Bukkit", perm));
        }
        out.sort(Comparator.comparing(vrx.nexcore.module.permissions.PermissionModels.DiscoveredPermission::plugin, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(vrx.nexcore.module.permissions.PermissionModels.DiscoveredPermission::node));
        return List.copyOf(out);
    }
    /**
     * A null description becomes an empty string, the default is turned into text, and the child
     * names are sorted.
     */
    private vrx.nexcore.module.permissions.PermissionModels.DiscoveredPermission discovered(String plugin, org.bukkit.permissions.Permission p) { return new vrx.nexcore.module.permissions.PermissionModels.DiscoveredPermission(plugin, p.getName(), p.getDescription()==null?"":p.getDescription(), String.valueOf(p.getDefault()), p.getChildren().keySet().stream().sorted().toList()); }

    /**
     * The name is captured up front for the warning log. The snapshot is applied in a scheduled
     * main-thread task, which looks the player up again in case they left during the load.
     */
    public void attach(Player player) {
        if (!runtimeActive) return;
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        load(uuid).whenComplete((snap, error) -> {
            if (error != null) {
                plugin.getLogger().warning("Could not load NexCore permissions for " + name + ": " + error.getMessage());
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player online = Bukkit.getPlayer(uuid);
                if (online != null) applyAttachment(online);
            });
        });
    }

    public void detach(UUID uuid) {
        PermissionAttachment a = attachments.remove(uuid);
        if (a != null) a.remove();
        cache.remove(uuid);
    }
    /**
     * The online check and the rebuild both run on the main thread. Offline players are not
     * reloaded, and load failures are dropped without logging.
     */
    public void refreshOnline(UUID uuid) {
        if (!runtimeActive) return;
        Runnable start = () -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null) return;
            load(uuid).whenComplete((snapshot, error) -> {
                if (error == null) Bukkit.getScheduler().runTask(plugin, () -> { Player online = Bukkit.getPlayer(uuid); if (online != null) applyAttachment(online); });
            });
        };
        if (Bukkit.isPrimaryThread()) start.run();
        else Bukkit.getScheduler().runTask(plugin, start);
    }

    /**
     * Wildcard nodes are never set on the attachment themselves; they take effect only through
     * resolve on the concrete names gathered here. Results of NOT_SET are left unset on the
     * attachment.
     */
    private void applyAttachment(Player player) {
        PermissionAttachment old = attachments.remove(player.getUniqueId());
        if (old != null) old.remove();
        PermissionAttachment a = player.addAttachment(plugin);
        // These two keys are the only contexts used for attachment decisions.
        Map<String,String> ctx = Map.of("world", player.getWorld().getName().toLowerCase(Locale.ROOT), "server", serverId.toLowerCase(Locale.ROOT));
        vrx.nexcore.module.permissions.PermissionModels.UserSnapshot snap = cache.get(player.getUniqueId());
        Set<String> nodes = new LinkedHashSet<>();
        if (snap != null) {
            for (vrx.nexcore.module.permissions.PermissionModels.Node n : snap.directNodes()) if (!n.permission().contains("*")) nodes.add(n.permission());
            for (vrx.nexcore.module.permissions.PermissionModels.Group g : snap.resolvedGroups()) for (vrx.nexcore.module.permissions.PermissionModels.Node n : groupNodes.getOrDefault(g.id(), List.of())) if (!n.permission().contains("*")) nodes.add(n.permission());
        }
        // Every permission known to the server is resolved as well, so nodes the player has no
        // rule for are still evaluated. discover runs again on every apply.
        for (vrx.nexcore.module.permissions.PermissionModels.DiscoveredPermission p : discover()) nodes.add(p.node().toLowerCase(Locale.ROOT));
        for (String node : nodes) {
            vrx.nexcore.module.permissions.PermissionModels.Decision d = resolve(player.getUniqueId(), node, ctx);
            if (d.state() != PermissionState.NOT_SET) a.setPermission(node, d.allowed());
        }
        attachments.put(player.getUniqueId(), a);
        // The new attachment is recorded before recalculation, so a later apply or detach can find
        // and remove it.
        player.recalculatePermissions();
    }

    /**
     * Without a snapshot, this returns the default group's id, or "default" if no group is flagged
     * as default. With a snapshot, it returns the first primary membership, then the first
     * membership, then "default".
     */
    public String primaryGroup(UUID uuid) {
        vrx.nexcore.module.permissions.PermissionModels.UserSnapshot s = cache.get(uuid);
        if (s == null) return groups.values().stream()
                .filter(vrx.nexcore.module.permissions.PermissionModels.Group::defaultGroup)
                .map(vrx.nexcore.module.permissions.PermissionModels.Group::id)
                .findFirst().orElse("default");
        return s.groups().stream().filter(vrx.nexcore.module.permissions.PermissionModels.UserGroup::primary).map(vrx.nexcore.module.permissions.PermissionModels.UserGroup::groupId).findFirst()
                .orElseGet(() -> s.groups().stream().findFirst().map(vrx.nexcore.module.permissions.PermissionModels.UserGroup::groupId).orElse("default"));
    }
    /**
     * Returns null when the chosen id is not a loaded group.
     */
    public vrx.nexcore.module.permissions.PermissionModels.Group primaryGroupMeta(UUID uuid) { return groups.get(primaryGroup(uuid)); }
    public static String canonicalContexts(String raw) { return PermissionRuleUtil.canonicalContexts(raw); }
    private static Map<String,String> normalizedContexts(Map<String,String> in) {
        Map<String,String> out = new HashMap<>();
        // Null keys and null values are dropped, and both keys and values are lowercased.
        if (in != null) in.forEach((k,v) -> { if (k != null && v != null) out.put(k.toLowerCase(Locale.ROOT), v.toLowerCase(Locale.ROOT)); });
        return out;
    }
    /**
     * Ids must be 1 to 64 characters, start with a lowercase letter or digit, and otherwise use
     * only lowercase letters, digits, '_' or '-'. For example, "vip_2" passes and "Vip" fails.
     */
    private static void validateGroupId(String id) { if (id == null || !id.matches("[a-z0-9][a-z0-9_-]{0,63}")) throw new IllegalArgumentException("Invalid group id."); }
}
