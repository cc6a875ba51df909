/*
 * Keeps an in-memory copy of groups, inheritance edges and group nodes loaded from the repository,
 * builds one cached snapshot per player, and decides each permission check from them. reloadGlobal
 * swaps in the shared group maps, and load must see those maps to add the default group and
 * resolve inherited groups. resolve ranks every matching node and returns the winner along with
 * the full ranked list. For online players, applyAttachment writes the decided states onto a
 * Bukkit permission attachment. Mutating methods write through the repository, reload global or
 * per-user state, then refresh attachments. None of the attachment work happens until
 * activateRuntime sets the runtime flag.
 */
package vrx.nexcore.module.permissions;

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
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public final class PermissionService {
    private final Plugin plugin;
    private final PermissionRepository repository;
    private final String serverId;
    /**
     * Snapshots keyed by player UUID, filled only by load; resolve, primaryGroup and
     * applyAttachment read them, and invalidate, invalidateAll and detach drop them.
     */
    private final Map<UUID, PermissionModels.UserSnapshot> cache = new ConcurrentHashMap<>();
    /**
     * At most one attachment per player. applyAttachment removes the previous one before adding a
     * new one, so stale grants never pile up.
     */
    private final Map<UUID, PermissionAttachment> attachments = new ConcurrentHashMap<>();
    /**
     * The three global maps are each replaced whole by reloadGlobal and never mutated in place, so
     * a reader always sees one complete version of each map.
     */
    private volatile Map<String, PermissionModels.Group> groups = Map.of();
    private volatile Map<String, List<String>> parents = Map.of();
    private volatile Map<String, List<PermissionModels.Node>> groupNodes = Map.of();
    /**
     * Gates attach, refreshOnline and the player refresh in invalidateAll; while false, snapshots
     * can still be loaded and resolved, but no attachment is touched.
     */
    private volatile boolean runtimeActive;
    /**
     * Discovery cache: the list, when it was built, and a fingerprint of plugin and permission
     * counts; -1 marks no valid fingerprint.
     */
    private volatile List<PermissionModels.DiscoveredPermission> discoveredPermissions = List.of();
    private volatile long discoveredPermissionsAt;
    private volatile int discoveredPermissionsFingerprint = -1;

    public PermissionService(Plugin plugin, PermissionRepository repository, String serverId) {
        this.plugin = Objects.requireNonNull(plugin);
        this.repository = Objects.requireNonNull(repository);
        // A null server id becomes "local"; applyAttachment lowercases it into the "server"
        // context.
        this.serverId = serverId == null ? "local" : serverId;
    }

    /**
     * Runs the three repository queries in parallel and combines them only after all complete, so
     * the join calls inside never block. If any query fails, the returned future fails and the old
     * maps stay in place. User snapshots are not touched here; callers follow up with
     * invalidateAll.
     */
    public CompletableFuture<Void> reloadGlobal() {
        var g = repository.groups();
        var p = repository.parents();
        var n = repository.allGroupNodes();
        return CompletableFuture.allOf(g, p, n).thenAccept(v -> {
            // Duplicate group ids keep the first row. Map.copyOf gives an immutable map without
            // the LinkedHashMap ordering, which is why groups() sorts explicitly.
            groups = Map.copyOf(g.join().stream().collect(Collectors.toMap(PermissionModels.Group::id, x -> x, (a, b) -> a,
                    LinkedHashMap::new)));
            parents = p.join();
            Map<String, List<PermissionModels.Node>> by = new LinkedHashMap<>();
            // Buckets nodes by owner group, then freezes each bucket so groupNodes hands out
            // read-only lists.
            for (var x : n.join()) by.computeIfAbsent(x.owner(), k -> new ArrayList<>()).add(x);
            by.replaceAll((k, x) -> List.copyOf(x));
            groupNodes = Map.copyOf(by);
        });
    }

    /**
     * Reads the global groups map, so reloadGlobal should have completed first; with an empty map,
     * no default group is added and every membership fails to resolve. The snapshot is cached
     * before it is returned.
     */
    public CompletableFuture<PermissionModels.UserSnapshot> load(UUID uuid) {
        var ug = repository.userGroups(uuid);
        var un = repository.userNodes(uuid);
        return CompletableFuture.allOf(ug, un).thenApply(v -> {
            long now = System.currentTimeMillis();
            // Memberships whose expiry time has passed are dropped; a null expiry means permanent.
            List<PermissionModels.UserGroup> memberships = new ArrayList<>(ug.join().stream().filter(x -> x.expiresAt() == null || x.expiresAt() > now).toList());
            var defaultGroup = groups.values().stream().filter(PermissionModels.Group::defaultGroup).findFirst().orElse(null);
            if (defaultGroup != null && memberships.stream().noneMatch(m -> m.groupId().equals(defaultGroup.id())))
                memberships.add(new PermissionModels.UserGroup(0L, uuid, defaultGroup.id(), memberships.isEmpty(), null, defaultGroup.revision()));
            LinkedHashSet<String> resolvedIds = new LinkedHashSet<>();
            // The output set is shared across all memberships, so a group reached through several
            // paths appears once, at its first position. Each membership gets a fresh visiting
            // set.
            for (var m : memberships) collectGroup(m.groupId(), resolvedIds, new HashSet<>());
            List<PermissionModels.Group> resolved = resolvedIds.stream().map(groups::get).filter(Objects::nonNull).toList();
            // Direct nodes are filtered by expiry now, and candidates checks expiry again at
            // resolve time because a cached snapshot can outlive a node.
            var snap = new PermissionModels.UserSnapshot(uuid, List.copyOf(memberships), un.join().stream().filter(x -> x.expiresAt() == null || x.expiresAt() > now).toList(), resolved, parents, now);
            cache.put(uuid, snap);
            return snap;
        });
    }

    /**
     * Depth-first preorder walk up the inheritance graph. Unknown ids are skipped along with their
     * parents. visiting holds only the current path and is cleared on the way back, so a cycle
     * stops the walk while a diamond shape is still fully traversed.
     */
    private void collectGroup(String id, Set<String> out, Set<String> visiting) {
        if (id == null || !groups.containsKey(id) || !visiting.add(id)) return;
        out.add(id);
        for (String parent : parents.getOrDefault(id, List.of())) collectGroup(parent, out, visiting);
        visiting.remove(id);
    }

    public Optional<PermissionModels.UserSnapshot> cached(UUID uuid) { return Optional.ofNullable(cache.get(uuid)); }

    /**
     * The snapshot is dropped even when the runtime is inactive; an online player is then reloaded
     * and reattached.
     */
    public void invalidate(UUID uuid) {
        cache.remove(uuid);
        if (runtimeActive) refreshOnline(uuid);
    }

    public void invalidateAll() {
        cache.clear();
        if (!runtimeActive) return;
        // The online-player list is copied before refreshing and must be read on the main thread,
        // hence the scheduler hop when called from an async completion.
        Runnable refresh = () -> Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getUniqueId).toList().forEach(this::refreshOnline);
        if (Bukkit.isPrimaryThread()) refresh.run(); else Bukkit.getScheduler().runTask(plugin, refresh);
    }

    /**
     * The flag must be set before invalidateAll, which otherwise returns without refreshing
     * anyone.
     */
    public void activateRuntime() { runtimeActive = true; invalidateAll(); }
    public void deactivateRuntime() {
        runtimeActive = false;
        // Keys are copied because detach removes entries from attachments while the loop runs;
        // detach also drops each cached snapshot.
        Runnable detachAll = () -> new ArrayList<>(attachments.keySet()).forEach(this::detach);
        if (Bukkit.isPrimaryThread()) detachAll.run(); else Bukkit.getScheduler().runTask(plugin, detachAll);
    }
    public boolean runtimeActive() { return runtimeActive; }

    public PermissionModels.Decision resolve(UUID uuid, String permission, Map<String, String> contexts) {
        var snap = cache.get(uuid);
        // An uncached player resolves to NOT_SET; nothing triggers a load here.
        if (snap == null) return new PermissionModels.Decision(PermissionState.NOT_SET, List.of());
        return resolve(snap, permission, contexts);
    }

    /**
     * Two tiers: any matching direct user node decides the result outright, whatever the
     * specificity of group nodes, and group nodes are consulted only when no direct node matches.
     */
    public PermissionModels.Decision resolve(PermissionModels.UserSnapshot snap, String permission, Map<String, String> contexts) {
        String requested = PermissionRuleUtil.normalizePermission(permission);
        Map<String, String> ctx = normalizedContexts(contexts);
        var direct = candidates(snap.directNodes(), "USER", snap.uuid().toString(), requested, ctx, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        if (!direct.isEmpty()) return decision(direct);
        List<PermissionModels.Source> all = new ArrayList<>();
        var depth = depths(snap.groups());
        // Each group node carries its group's shortest inheritance distance from the player's
        // memberships; a resolved group missing from that map counts as distance 0.
        for (var g : snap.resolvedGroups()) all.addAll(candidates(groupNodes.getOrDefault(g.id(), List.of()), "GROUP", g.id(), requested, ctx, depth.getOrDefault(g.id(), 0), g.weight(), g.priority()));
        return all.isEmpty() ? new PermissionModels.Decision(PermissionState.NOT_SET, List.of()) : decision(all);
    }

    public boolean has(UUID uuid, String permission, Map<String, String> contexts) {
        return resolve(uuid, permission, contexts).allowed();
    }

    /**
     * Here depth is the group's position in the preorder walk, not its distance. Example: a has
     * parents b and c, and b has parent d. The order is a, b, d, c, so the depths are 0, 1, 2, 3,
     * and c ranks below d even though c is closer.
     */
    public PermissionModels.Decision resolveGroup(String groupId, String permission, Map<String, String> contexts) {
        String requested = PermissionRuleUtil.normalizePermission(permission);
        Map<String, String> ctx = normalizedContexts(contexts);
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        collectGroup(groupId, ids, new HashSet<>());
        List<PermissionModels.Source> all = new ArrayList<>();
        int depth = 0;
        for (String id : ids) {
            var g = groups.get(id); if (g == null) continue;
            all.addAll(candidates(groupNodes.getOrDefault(id, List.of()), "GROUP", id, requested, ctx, depth++, g.weight(), g.priority()));
        }
        return all.isEmpty() ? new PermissionModels.Decision(PermissionState.NOT_SET, List.of()) : decision(all);
    }

    public boolean groupHas(String groupId, String permission, Map<String, String> contexts) {
        return resolveGroup(groupId, permission, contexts).allowed();
    }

    /**
     * Ranking order: higher specificity, then higher weight, then higher priority, then lower
     * depth, then DENY before ALLOW, then owner name. Example: vip at weight 10 allows a node and
     * default at weight 0 denies it at the same specificity, so vip wins. The sort mutates the
     * list in place, and every caller passes a fresh one.
     */
    private PermissionModels.Decision decision(List<PermissionModels.Source> list) {
        list.sort(Comparator.comparingInt(PermissionModels.Source::specificity).reversed()
                .thenComparing(Comparator.comparingInt(PermissionModels.Source::weight).reversed())
                .thenComparing(Comparator.comparingInt(PermissionModels.Source::priority).reversed())
                .thenComparingInt(PermissionModels.Source::depth)
                .thenComparingInt(s -> s.state() == PermissionState.DENY ? 0 : 1)
                .thenComparing(PermissionModels.Source::owner));
        var winner = list.getFirst();
        return new PermissionModels.Decision(winner.state(), List.copyOf(list));
    }

    private List<PermissionModels.Source> candidates(List<PermissionModels.Node> nodes, String kind, String owner, String requested, Map<String, String> ctx, int depth, int weight, int priority) {
        long now = System.currentTimeMillis(); List<PermissionModels.Source> out = new ArrayList<>();
        for (var n : nodes) {
            // A node is skipped if it has expired or if its stored contexts do not match the
            // normalized request contexts.
            if ((n.expiresAt() != null && n.expiresAt() <= now) || !PermissionRuleUtil.contextMatches(n.contexts(), ctx)) continue;
            int spec = PermissionRuleUtil.matchSpecificity(n.permission(), requested);
            // A negative specificity means the node pattern does not cover the requested
            // permission.
            if (spec < 0) continue;
            out.add(new PermissionModels.Source(kind, owner, n.permission(), n.state(), n.contexts(), depth, weight, priority, spec));
        }
        return out;
    }
    /**
     * Breadth-first search from every membership, all starting at 0, keeping the smallest distance
     * per group. A later entry at an equal or larger distance is dropped, which also ends cycles.
     * Example: memberships a and c, with a inheriting b and b inheriting c; c stays at 0 and b
     * gets 1.
     */
    private Map<String, Integer> depths(List<PermissionModels.UserGroup> memberships) {
        Map<String, Integer> d = new HashMap<>(); ArrayDeque<Map.Entry<String, Integer>> q = new ArrayDeque<>();
        for (var m : memberships) q.add(Map.entry(m.groupId(), 0));
        while (!q.isEmpty()) { var e = q.remove(); Integer old = d.get(e.getKey()); if (old != null && old <= e.getValue()) continue; d.put(e.getKey(), e.getValue()); for (String p : parents.getOrDefault(e.getKey(), List.of())) q.add(Map.entry(p, e.getValue() + 1)); }
        return d;
    }

    public CompletableFuture<Void> createOrUpdateGroup(PermissionModels.Group group) {
        // An invalid id throws synchronously to the caller, while the other checks in these
        // methods return failed futures.
        validateGroupId(group.id());
        return repository.upsertGroup(group).thenCompose(v -> reloadGlobal()).thenRun(this::invalidateAll);
    }

    public CompletableFuture<Boolean> deleteGroup(String id) {
        validateGroupId(id);
        var existing = this.groups.get(id);
        // The default-group guard checks the in-memory map, so it relies on the latest
        // reloadGlobal.
        if (existing != null && existing.defaultGroup()) return CompletableFuture.failedFuture(new IllegalArgumentException("The default group cannot be deleted."));
        // whenComplete runs invalidateAll even if the delete or the reload failed, and it passes
        // the original result or exception through unchanged.
        return repository.deleteGroup(id).thenCompose(ok -> reloadGlobal().thenApply(v -> ok)).whenComplete((x, e) -> invalidateAll());
    }

    public CompletableFuture<Boolean> addParent(String group, String parent) {
        validateGroupId(group); validateGroupId(parent);
        if (group.equals(parent)) return CompletableFuture.failedFuture(new IllegalArgumentException("A group cannot inherit itself."));
        if (!this.groups.containsKey(group) || !this.groups.containsKey(parent)) return CompletableFuture.failedFuture(new IllegalArgumentException("Unknown group."));
        // The cycle check runs against the in-memory parents map before anything is written.
        if (PermissionGraphUtil.wouldCreateCycle(parents, group, parent)) return CompletableFuture.failedFuture(new IllegalArgumentException("Group inheritance cycle detected."));
        return repository.addParent(group, parent).thenCompose(ok -> reloadGlobal().thenApply(v -> ok)).whenComplete((x,e)->invalidateAll());
    }

    public CompletableFuture<Boolean> removeParent(String group, String parent) { return repository.removeParent(group, parent).thenCompose(ok -> reloadGlobal().thenApply(v -> ok)).whenComplete((x,e)->invalidateAll()); }
    /**
     * Stores the permission and contexts in the same normalized forms that resolve applies to
     * requests. Every player is then invalidated, since any of them may inherit this group.
     */
    public CompletableFuture<Void> setGroupNode(String group, String permission, PermissionState state, String contexts, Long expiresAt) {
        if (!this.groups.containsKey(group)) return CompletableFuture.failedFuture(new IllegalArgumentException("Unknown group."));
        String node = PermissionRuleUtil.normalizePermission(permission); String ctx = PermissionRuleUtil.canonicalContexts(contexts);
        return repository.setGroupNode(group,node,state,ctx,expiresAt).thenCompose(v -> reloadGlobal()).thenRun(this::invalidateAll);
    }
    public CompletableFuture<Void> setUserNode(UUID uuid, String permission, PermissionState state, String contexts, Long expiresAt) {
        String node = PermissionRuleUtil.normalizePermission(permission); String ctx = PermissionRuleUtil.canonicalContexts(contexts);
        // A user node affects only that user, so only that user's snapshot is reloaded and
        // reattached; no global reload happens.
        return repository.setUserNode(uuid,node,state,ctx,expiresAt).thenCompose(v -> load(uuid)).thenRun(()->refreshOnline(uuid));
    }
    public CompletableFuture<Void> addUserGroup(UUID uuid, String group, boolean primary, Long expiresAt) { if (!this.groups.containsKey(group)) return CompletableFuture.failedFuture(new IllegalArgumentException("Unknown group.")); return repository.addUserGroup(uuid,group,primary,expiresAt).thenCompose(v -> load(uuid)).thenRun(()->refreshOnline(uuid)); }
    public CompletableFuture<Boolean> removeUserGroup(UUID uuid, String group) { return repository.removeUserGroup(uuid,group).thenCompose(ok -> load(uuid).thenApply(v -> ok)).whenComplete((x,e)->refreshOnline(uuid)); }
    public CompletableFuture<Boolean> setPrimary(UUID uuid, String group) { return repository.setPrimary(uuid,group).thenCompose(ok -> load(uuid).thenApply(v -> ok)).whenComplete((x,e)->refreshOnline(uuid)); }
    /**
     * Lists players in the group directly or through any group that inherits it, one entry per
     * player, sorted by name ignoring case. Expiry is judged against the time of the call. Rows
     * cover stored memberships only, so the implicit default membership added in load does not
     * appear.
     */
    public CompletableFuture<List<PermissionModels.GroupMember>> groupMembers(String groupId) {
        validateGroupId(groupId);
        long now = System.currentTimeMillis();
        return repository.allGroupMembers().thenApply(rows -> {
            LinkedHashMap<UUID, PermissionModels.GroupMember> result = new LinkedHashMap<>();
            for (var row : rows) {
                if (row.expiresAt() != null && row.expiresAt() <= now) continue;
                boolean direct = row.sourceGroup().equals(groupId);
                boolean inherited = !direct && inherits(row.sourceGroup(), groupId, new HashSet<>());
                if (!direct && !inherited) continue;
                var normalized = new PermissionModels.GroupMember(row.uuid(), row.name(), row.sourceGroup(), row.primary(), inherited, row.expiresAt());
                var old = result.get(row.uuid());
                // A direct row replaces an earlier inherited one for the same player; otherwise
                // the first row seen is kept.
                if (old == null || (old.inherited() && !normalized.inherited())) result.put(row.uuid(), normalized);
            }
            return result.values().stream().sorted(Comparator.comparing(PermissionModels.GroupMember::name, String.CASE_INSENSITIVE_ORDER)).toList();
        });
    }

    /**
     * Counts distinct players per group, including inherited reach. A player in vip, where vip
     * inherits default, counts once toward each of them. Every known group gets an entry, with 0
     * when nobody reaches it; rows for unknown groups add nothing because collectGroup skips them.
     */
    public CompletableFuture<Map<String, Integer>> groupMemberCounts() {
        long now = System.currentTimeMillis();
        return repository.allGroupMembers().thenApply(rows -> {
            Map<String, Set<UUID>> counts = new LinkedHashMap<>();
            for (var row : rows) {
                if (row.expiresAt() != null && row.expiresAt() <= now) continue;
                LinkedHashSet<String> resolved = new LinkedHashSet<>();
                collectGroup(row.sourceGroup(), resolved, new HashSet<>());
                for (String id : resolved) counts.computeIfAbsent(id, k -> new HashSet<>()).add(row.uuid());
            }
            Map<String, Integer> out = new LinkedHashMap<>();
            groups.keySet().forEach(id -> out.put(id, counts.getOrDefault(id, Set.of()).size()));
            return Map.copyOf(out);
        });
    }

    public CompletableFuture<PermissionModels.PermissionStats> stats() { return repository.stats(); }

    public CompletableFuture<Void> duplicateGroup(String source, String target, String displayName) {
        validateGroupId(source);
        validateGroupId(target);
        if (!this.groups.containsKey(source)) return CompletableFuture.failedFuture(new IllegalArgumentException("Source group not found."));
        if (this.groups.containsKey(target)) return CompletableFuture.failedFuture(new IllegalArgumentException("Target group already exists."));
        return repository.duplicateGroup(source, target, displayName).thenCompose(v -> reloadGlobal()).thenRun(this::invalidateAll);
    }

    /**
     * Depth-first search that never clears visiting, so each group is expanded at most once per
     * call. A group inherits itself only if a cycle leads back to it.
     */
    private boolean inherits(String source, String target, Set<String> visiting) {
        if (source == null || target == null || !visiting.add(source)) return false;
        for (String parent : parents.getOrDefault(source, List.of())) {
            if (parent.equals(target) || inherits(parent, target, visiting)) return true;
        }
        return false;
    }

    public CompletableFuture<Integer> cleanupExpired() {
        // Globals are reloaded and players invalidated only when the repository reports that at
        // least one row was removed.
        return repository.cleanupExpired(System.currentTimeMillis()).thenCompose(n -> n == 0 ? CompletableFuture.completedFuture(0) : reloadGlobal().thenApply(v -> { invalidateAll(); return n; }));
    }

    public Optional<PermissionModels.Group> group(String id) { return Optional.ofNullable(groups.get(id)); }
    /**
     * Heaviest groups first; ties are broken by id, so the order is stable.
     */
    public List<PermissionModels.Group> groups() { return groups.values().stream().sorted(Comparator.comparingInt(PermissionModels.Group::weight).reversed().thenComparing(PermissionModels.Group::id)).toList(); }
    public List<String> parents(String group) { return parents.getOrDefault(group, List.of()); }
    public List<PermissionModels.Node> groupNodes(String group) { return groupNodes.getOrDefault(group, List.of()); }
    public CompletableFuture<List<PermissionModels.Node>> userNodes(UUID uuid) { return repository.userNodes(uuid); }
    public CompletableFuture<List<PermissionModels.UserGroup>> userGroups(UUID uuid) { return repository.userGroups(uuid); }

    public List<PermissionModels.DiscoveredPermission> discover() {
        long now = System.currentTimeMillis();
        // A cheap change detector: with 12 plugins and 400 permissions it is 12*31+400 = 772. Only
        // a change in that value, or the cache reaching 30 seconds of age, forces a rebuild. An
        // empty list is never reused.
        int fingerprint = Bukkit.getPluginManager().getPlugins().length * 31 + Bukkit.getPluginManager().getPermissions().size();
        var cached = discoveredPermissions;
        if (!cached.isEmpty() && fingerprint == discoveredPermissionsFingerprint && now - discoveredPermissionsAt < 30_000L) {
            return cached;
        }
        LinkedHashMap<String, PermissionModels.DiscoveredPermission> byNode = new LinkedHashMap<>();
        // Entries declared by plugins come first and are owned by the first plugin that declares
        // the node; keys are lowercased.
        for (var installed : Bukkit.getPluginManager().getPlugins()) {
            String pluginName = installed.getName();
            for (var permission : installed.getDescription().getPermissions()) addDiscovered(byNode, pluginName, permission);
        }
        // Permissions registered at runtime that no plugin declared are attributed to
        // "Runtime/Bukkit".
        for (var permission : Bukkit.getPluginManager().getPermissions()) {
            String node = permission.getName().toLowerCase(Locale.ROOT);
            var existing = byNode.get(node);
            if (existing == null) {
                byNode.put(node, discovered("Runtime/Bukkit", permission));
            } else if ((existing.description() == null || existing.description().isBlank()) && permission.getDescription() != null && !permission.getDescription().isBlank()) {
                // Prefer the runtime description when the plugin-yml entry was blank, but keep
                // the plugin owner.
                byNode.put(node, discovered(existing.plugin(), permission));
            }
            // owner is read from the entry as it was before any description swap, which keeps the
            // same plugin name either way.
            for (String child : permission.getChildren().keySet()) addChildPlaceholder(byNode, existing == null ? "Runtime/Bukkit" : existing.plugin(), child);
        }
        List<PermissionModels.DiscoveredPermission> out = new ArrayList<>(byNode.values());
        // Sorted by plugin name ignoring case, then by node.
        out.sort(Comparator.comparing(PermissionModels.DiscoveredPermission::plugin, String.CASE_INSENSITIVE_ORDER).thenComparing(PermissionModels.DiscoveredPermission::node));
        var immutable = List.copyOf(out);
        discoveredPermissions = immutable;
        discoveredPermissionsFingerprint = fingerprint;
        discoveredPermissionsAt = now;
        return immutable;
    }

    /**
     * The empty list alone forces a rebuild on the next discover; the other resets keep the fields
     * consistent.
     */
    public void refreshDiscoveredPermissions() {
        discoveredPermissions = List.of();
        discoveredPermissionsFingerprint = -1;
        discoveredPermissionsAt = 0L;
    }

    private void addDiscovered(Map<String, PermissionModels.DiscoveredPermission> out, String pluginName, Permission permission) {
        String node = permission.getName().toLowerCase(Locale.ROOT);
        out.putIfAbsent(node, discovered(pluginName, permission));
        for (String child : permission.getChildren().keySet()) addChildPlaceholder(out, pluginName, child);
    }

    /**
     * Placeholders keep the raw casing under a lowercase key and never replace an existing entry.
     * Their blank description lets the runtime pass swap in the registered permission's details
     * later.
     */
    private void addChildPlaceholder(Map<String, PermissionModels.DiscoveredPermission> out, String pluginName, String rawNode) {
        if (rawNode == null || rawNode.isBlank()) return;
        String node = rawNode.toLowerCase(Locale.ROOT);
        out.putIfAbsent(node, new PermissionModels.DiscoveredPermission(pluginName, rawNode, "", "", List.of()));
    }

    private PermissionModels.DiscoveredPermission discovered(String plugin, Permission p) {
        // The default value is stored as its string form, and the child names are sorted.
        return new PermissionModels.DiscoveredPermission(plugin, p.getName(), p.getDescription() == null ? "" : p.getDescription(), String.valueOf(p.getDefault()), p.getChildren().keySet().stream().sorted().toList());
    }

    /**
     * The load runs off the main thread. The attachment is applied later on the main thread, and
     * only if the player is still online. A failed load is logged and leaves the player without an
     * attachment.
     */
    public void attach(Player player) {
        if (!runtimeActive) return;
        UUID uuid = player.getUniqueId(); String name = player.getName();
        load(uuid).whenComplete((snap, error) -> {
            if (error != null) { plugin.getLogger().warning("Could not load NexCore permissions for " + name + ": " + error.getMessage()); return; }
            Bukkit.getScheduler().runTask(plugin, () -> { Player online = Bukkit.getPlayer(uuid); if (online != null) applyAttachment(online); });
        });
    }
    /**
     * Also drops the cached snapshot, so resolve returns NOT_SET for this player afterwards.
     */
    public void detach(UUID uuid) { PermissionAttachment a = attachments.remove(uuid); if (a != null) a.remove(); cache.remove(uuid); }
    /**
     * Players who are offline when the task runs are skipped without a load.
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
        if (Bukkit.isPrimaryThread()) start.run(); else Bukkit.getScheduler().runTask(plugin, start);
    }

    /**
     * Runs on the main thread via the scheduler paths above. Candidate nodes are the non-wildcard
     * nodes from the snapshot and its groups, plus every discovered node. A wildcard affects the
     * attachment only through the concrete nodes it matches during resolve.
     */
    private void applyAttachment(Player player) {
        PermissionAttachment old = attachments.remove(player.getUniqueId());
        if (old != null) old.remove();
        PermissionAttachment a = player.addAttachment(plugin);
        // Decisions use the player's current world and this server's id as contexts, both
        // lowercased.
        Map<String,String> ctx = Map.of("world", player.getWorld().getName().toLowerCase(Locale.ROOT), "server", serverId.toLowerCase(Locale.ROOT));
        PermissionModels.UserSnapshot snap = cache.get(player.getUniqueId());
        Set<String> nodes = new LinkedHashSet<>();
        if (snap != null) {
            for (PermissionModels.Node n : snap.directNodes()) if (!n.permission().contains("*")) nodes.add(n.permission());
            for (PermissionModels.Group g : snap.resolvedGroups()) for (var n : groupNodes.getOrDefault(g.id(), List.of())) if (!n.permission().contains("*")) nodes.add(n.permission());
        }
        for (var p : discover()) nodes.add(p.node().toLowerCase(Locale.ROOT));
        for (String node : nodes) {
            var d = resolve(player.getUniqueId(), node, ctx);
            // NOT_SET nodes are left off the attachment.
            if (d.state() == PermissionState.NOT_SET) continue;
            a.setPermission(node, d.allowed());
        }
        // Permissions are recalculated only after the new attachment is recorded.
        attachments.put(player.getUniqueId(), a); player.recalculatePermissions();
    }

    public String primaryGroup(UUID uuid) {
        var s = cache.get(uuid);
        // Without a snapshot, falls back to the flagged default group, then the literal "default",
        // which need not exist; primaryGroupMeta can then return null.
        if (s == null) return groups.values().stream().filter(PermissionModels.Group::defaultGroup).map(PermissionModels.Group::id).findFirst().orElse("default");
        // With a snapshot, the membership flagged primary wins, then the first membership, then
        // "default".
        return s.groups().stream().filter(PermissionModels.UserGroup::primary).map(PermissionModels.UserGroup::groupId).findFirst().orElseGet(() -> s.groups().stream().findFirst().map(PermissionModels.UserGroup::groupId).orElse("default"));
    }
    public PermissionModels.Group primaryGroupMeta(UUID uuid) { return groups.get(primaryGroup(uuid)); }
    public static String canonicalContexts(String raw) { return PermissionRuleUtil.canonicalContexts(raw); }
    /**
     * Null input gives an empty map; entries with a null key or value are dropped. Keys and values
     * are lowercased, so keys differing only in case collapse to one, and the last one visited
     * wins.
     */
    private static Map<String,String> normalizedContexts(Map<String,String> in) { Map<String,String> out=new HashMap<>(); if(in!=null) in.forEach((k,v)->{ if(k!=null&&v!=null) out.put(k.toLowerCase(Locale.ROOT),v.toLowerCase(Locale.ROOT)); }); return out; }
    /**
     * Ids are 1 to 64 characters: a lowercase letter or digit, then lowercase letters, digits,
     * underscores or hyphens. "vip_plus" passes, while "VIP" and "_staff" throw.
     */
    private static void validateGroupId(String id) { if (id == null || !id.matches("[a-z0-9][a-z0-9_-]{0,63}")) throw new IllegalArgumentException("Invalid group id."); }
}
