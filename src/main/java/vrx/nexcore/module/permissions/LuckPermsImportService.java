/*
 * Copies groups, group inheritance, permission nodes and user assignments from the LuckPerms
 * plugin into this plugin's PermissionService. importAll checks two preconditions, then reads
 * LuckPerms on a background thread into an immutable Plan, writes a text backup of the current
 * permission data, and finally replays the plan as one sequential chain of service calls ending in
 * a global reload. Every LuckPerms object is reached through reflection, so no LuckPerms type is
 * referenced directly. Members that may not exist go through invokeOptional and fall back to
 * defaults.
 */
package vrx.nexcore.module.permissions;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.PlayerDto;

public final class LuckPermsImportService {
    /**
     * UTC keeps the backup file stamp independent of the server time zone; second resolution means
     * two imports in the same second resolve to the same file name.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
        .withZone(ZoneOffset.UTC);

    private final Plugin plugin;
    private final DatabaseManager database;
    private final PermissionService permissions;
    private final PermissionSettings settings;

    public LuckPermsImportService(
        Plugin plugin,
        DatabaseManager database,
        PermissionService permissions,
        PermissionSettings settings
    ) {
        this.plugin = plugin;
        this.database = database;
        this.permissions = permissions;
        this.settings = settings;
    }

    /**
     * Counts come from apply and are taken when each step is queued, so parent links are counted
     * even when the step later finds no such parent group and does nothing.
     */
    public record Result(Path backup, int groups, int groupNodes, int parents, int users, int userNodes) {
    }

    /**
     * Permission is lowercased, contexts is a sorted key=value list joined by ';' or empty, and a
     * null expiresAt means the node has no expiry.
     */
    private record ImportedNode(String permission, PermissionState state, String contexts, Long expiresAt) {
    }

    private record ImportedGroup(PermissionModels.Group group, List<String> parents, List<ImportedNode> nodes) {
    }

    private record ImportedUser(UUID uuid, String primary, List<String> groups, List<ImportedNode> nodes) {
    }

    /**
     * Built completely before anything is written, so a failure while reading LuckPerms ends the
     * import before the backup or any change.
     */
    private record Plan(List<ImportedGroup> groups, List<ImportedUser> users) {
    }

    /**
     * Each precondition returns an already failed future instead of throwing. The three stages run
     * strictly in order, and a failure in any stage fails the returned future and skips the later
     * ones, so a failed backup applies nothing.
     */
    public CompletableFuture<Result> importAll() {
        if (!this.settings.luckPermsImportEnabled()) {
            return CompletableFuture
                .failedFuture(new IllegalStateException("LuckPerms import is disabled in ranks.yml."));
        }

        if (Bukkit.getPluginManager().getPlugin("LuckPerms") == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("LuckPerms is not installed."));
        }

        // supplyAsync runs on the common pool; buildPlan and backupCurrent both block there with
        // join.
        return CompletableFuture.supplyAsync(this::buildPlan)
            .thenCompose(plan -> this.backupCurrent()
                .thenCompose(backup -> this.apply(plan)
                    .thenApply(result -> new Result(
                        backup,
                        result.groups(),
                        result.groupNodes(),
                        result.parents(),
                        result.users(),
                        result.userNodes()
                    ))));
    }

    private Plan buildPlan() {
        try {
            // LuckPermsProvider is looked up through this plugin's class loader without
            // initialising it; get() is static, hence the null target.
            ClassLoader cl = this.plugin.getClass().getClassLoader();
            Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider", false, cl);
            Object api = provider.getMethod("get").invoke(null);
            Object gm = api.getClass().getMethod("getGroupManager").invoke(api);
            Collection<?> rawGroups = (Collection<?>) gm.getClass().getMethod("getLoadedGroups").invoke(gm);

            List<ImportedGroup> groups = new ArrayList<>();
            for (Object g : rawGroups) {
                groups.add(this.readGroup(g));
            }

            // Keyed by UUID so offline players already loaded are not read twice, while keeping
            // insertion order for the plan.
            LinkedHashMap<UUID, Object> users = new LinkedHashMap<>();
            Object um = api.getClass().getMethod("getUserManager").invoke(api);
            Collection<?> loaded = (Collection<?>) um.getClass().getMethod("getLoadedUsers").invoke(um);
            for (Object u : loaded) {
                users.put((UUID) invoke(u, "getUniqueId"), u);
            }

            // Each missing offline player is loaded one at a time and waited for; a null user is
            // left out.
            if (this.settings.importKnownOfflinePlayers()) {
                for (PlayerDto p : this.knownPlayers()) {
                    if (users.containsKey(p.uuid())) {
                        continue;
                    }
                    Object f = um.getClass().getMethod("loadUser", UUID.class).invoke(um, p.uuid());
                    if (f instanceof CompletableFuture<?> cf) {
                        Object u = cf.join();
                        if (u != null) {
                            users.put(p.uuid(), u);
                        }
                    }
                }
            }

            List<ImportedUser> importedUsers = new ArrayList<>();
            for (Object u : users.values()) {
                importedUsers.add(this.readUser(u));
            }
            return new Plan(List.copyOf(groups), List.copyOf(importedUsers));
        } catch (Exception ex) {
            // The message and cause are the innermost exception, so reflection wrappers such as
            // InvocationTargetException do not hide the real error.
            throw new IllegalStateException(
                "Could not read LuckPerms data: " + root(ex).getMessage(),
                root(ex)
            );
        }
    }

    /**
     * Pages of 200 until a short page arrives; 450 players take pages of 200, 200 and 50, while
     * exactly 400 also needs a third, empty query.
     */
    private List<PlayerDto> knownPlayers() {
        List<PlayerDto> out = new ArrayList<>();
        int offset = 0;
        while (true) {
            List<PlayerDto> page = this.database.players()
                .findRecent(200, offset)
                .join();
            out.addAll(page);
            if (page.size() < 200) {
                return out;
            }
            offset += 200;
        }
    }

    /**
     * The id is lowercased; the display name falls back to the id and the weight to 0 when
     * LuckPerms offers none.
     */
    private ImportedGroup readGroup(Object g) throws Exception {
        String id = String.valueOf(invoke(g, "getName")).toLowerCase(Locale.ROOT);
        String display = optionalString(invokeOptional(g, "getDisplayName"), id);
        int weight = optionalInt(invokeOptional(g, "getWeight"), 0);
        String prefix = "";
        String suffix = "";
        // Starting at MIN_VALUE lets the first prefix or suffix win, and >= makes a later node of
        // equal priority replace an earlier one, so priorities 10 then 10 keep the second value.
        int prefixPriority = Integer.MIN_VALUE;
        int suffixPriority = Integer.MIN_VALUE;
        List<String> parents = new ArrayList<>();
        List<ImportedNode> nodes = new ArrayList<>();

        for (Object n : this.nodes(g)) {
            String key = String.valueOf(invoke(n, "getKey"));
            if (key.startsWith("group.")) {
                String parent = this.inheritanceName(n, key);
                // Inheritance nodes with value false are dropped, not stored as denies.
                if (!parent.isBlank() && Boolean.TRUE.equals(invoke(n, "getValue"))) {
                    parents.add(parent.toLowerCase(Locale.ROOT));
                }
                continue;
            }
            if (key.startsWith("prefix.")) {
                int p = this.priority(n);
                if (p >= prefixPriority) {
                    prefixPriority = p;
                    prefix = this.metaValue(n, key);
                }
                continue;
            }
            if (key.startsWith("suffix.")) {
                int p = this.priority(n);
                if (p >= suffixPriority) {
                    suffixPriority = p;
                    suffix = this.metaValue(n, key);
                }
                continue;
            }
            // At this point this catches meta., weight. and displayname. nodes, which are
            // discarded.
            if (this.special(key)) {
                continue;
            }
            nodes.add(this.readPermissionNode(n, key));
        }

        // The weight fills two fields, and the group is flagged only when its lowercased id is
        // exactly default.
        PermissionModels.Group group = new PermissionModels.Group(
            id,
            display,
            "Imported from LuckPerms",
            prefix,
            suffix,
            "",
            weight,
            weight,
            id.equals("default"),
            1L
        );
        // The LinkedHashSet removes repeated parents while keeping the first-seen order.
        return new ImportedGroup(group, List.copyOf(new LinkedHashSet<>(parents)), List.copyOf(nodes));
    }

    /**
     * Mirrors readGroup for a user, but prefix and suffix nodes reach special and are dropped, so
     * user meta is not imported.
     */
    private ImportedUser readUser(Object u) throws Exception {
        UUID uuid = (UUID) invoke(u, "getUniqueId");
        String primary = String.valueOf(invoke(u, "getPrimaryGroup")).toLowerCase(Locale.ROOT);
        List<String> groups = new ArrayList<>();
        List<ImportedNode> nodes = new ArrayList<>();

        for (Object n : this.nodes(u)) {
            String key = String.valueOf(invoke(n, "getKey"));
            if (key.startsWith("group.")) {
                String g = this.inheritanceName(n, key);
                if (!g.isBlank() && Boolean.TRUE.equals(invoke(n, "getValue"))) {
                    groups.add(g.toLowerCase(Locale.ROOT));
                }
                continue;
            }
            if (this.special(key)) {
                continue;
            }
            nodes.add(this.readPermissionNode(n, key));
        }

        // The primary group is assigned even when no matching group node exists.
        if (!primary.isBlank() && !groups.contains(primary)) {
            groups.add(primary);
        }
        // Duplicates, including a primary group also present as a node, collapse to one entry.
        return new ImportedUser(uuid, primary, List.copyOf(new LinkedHashSet<>(groups)), List.copyOf(nodes));
    }

    private ImportedNode readPermissionNode(Object n, String key) throws Exception {
        // The cast assumes getValue returns a Boolean; true maps to ALLOW and false to DENY.
        boolean value = (Boolean) invoke(n, "getValue");
        Object exp = invokeOptional(n, "getExpiry");
        // A missing getExpiry method or a non-Instant result both leave the node permanent.
        Long expires = exp instanceof Instant i ? Long.valueOf(i.toEpochMilli()) : null;
        return new ImportedNode(
            key.toLowerCase(Locale.ROOT),
            value ? PermissionState.ALLOW : PermissionState.DENY,
            this.contexts(n),
            expires
        );
    }

    /**
     * Sorting makes equal context sets give equal strings whatever the iteration order;
     * world=Nether and server=lobby become "server=lobby;world=nether".
     */
    private String contexts(Object n) throws Exception {
        Object set = invoke(invoke(n, "getContexts"), "toSet");
        if (set instanceof Collection<?> c && !c.isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (Object x : c) {
                parts.add(String.valueOf(invoke(x, "getKey")).toLowerCase(Locale.ROOT)
                    + "="
                    + String.valueOf(invoke(x, "getValue")).toLowerCase(Locale.ROOT));
            }
            Collections.sort(parts);
            return String.join(";", parts);
        }
        return "";
    }

    private Collection<?> nodes(Object holder) throws Exception {
        return (Collection<?>) invoke(holder, "getNodes");
    }

    /**
     * Uses getGroupName when the node has one, else the text after the prefix, so "group.vip"
     * gives "vip".
     */
    private String inheritanceName(Object n, String key) {
        Object v = invokeOptional(n, "getGroupName");
        return v == null ? key.substring("group.".length()) : String.valueOf(v);
    }

    private int priority(Object n) {
        return optionalInt(invokeOptional(n, "getPriority"), 0);
    }

    /**
     * Split with limit 3 keeps dots inside the value: "prefix.100.a.b" gives "a.b"; a key with
     * fewer than three parts gives an empty string.
     */
    private String metaValue(Object n, String key) {
        Object v = invokeOptional(n, "getMetaValue");
        if (v != null) {
            return String.valueOf(v);
        }
        String[] p = key.split("\\.", 3);
        return p.length == 3 ? p[2] : "";
    }

    /**
     * Also lists group., prefix. and suffix., which readGroup handles earlier but readUser reaches
     * here.
     */
    private boolean special(String key) {
        return key.startsWith("meta.")
            || key.startsWith("weight.")
            || key.startsWith("displayname.")
            || key.startsWith("prefix.")
            || key.startsWith("suffix.")
            || key.startsWith("group.");
    }

    /**
     * Snapshots groups, parents and group nodes, then user groups and user nodes of every player
     * from knownPlayers, whatever importKnownOfflinePlayers says. Each line is a tag (GROUP,
     * PARENT, GNODE, UGROUP, UNODE) and tab-separated fields built from the models' string form.
     */
    private CompletableFuture<Path> backupCurrent() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Path dir = this.plugin.getDataFolder().toPath().resolve("backups/migrations");
                // Creates the backups/migrations folder and any missing parents, so the first
                // import succeeds on a fresh data folder.
                Files.createDirectories(dir);
                Path file = dir.resolve("luckperms-import-permissions-" + STAMP.format(Instant.now()) + ".txt");
                StringBuilder b = new StringBuilder("NexCore permission backup before LuckPerms import\n");
                for (PermissionModels.Group g : this.permissions.groups()) {
                    b.append("GROUP\t").append(g).append('\n');
                    for (String p : this.permissions.parents(g.id())) {
                        b.append("PARENT\t").append(g.id()).append('\t').append(p).append('\n');
                    }
                    for (PermissionModels.Node n : this.permissions.groupNodes(g.id())) {
                        b.append("GNODE\t").append(g.id()).append('\t').append(n).append('\n');
                    }
                }
                for (PlayerDto p : this.knownPlayers()) {
                    // User data is fetched and joined one player at a time inside this background
                    // task.
                    for (PermissionModels.UserGroup g : this.permissions.userGroups(p.uuid()).join()) {
                        b.append("UGROUP\t").append(p.uuid()).append('\t').append(g).append('\n');
                    }
                    for (PermissionModels.Node n : this.permissions.userNodes(p.uuid()).join()) {
                        b.append("UNODE\t").append(p.uuid()).append('\t').append(n).append('\n');
                    }
                }
                Files.writeString(file, b.toString(), StandardCharsets.UTF_8);
                return file;
            } catch (Exception ex) {
                throw new IllegalStateException(
                    "Could not create LuckPerms import backup: " + root(ex).getMessage(),
                    root(ex)
                );
            }
        });
    }

    private record Count(int groups, int groupNodes, int parents, int users, int userNodes) {
    }

    /**
     * Every service call is chained with thenCompose, so steps run one after another; groups are
     * created first so parent links and user assignments can find them.
     */
    private CompletableFuture<Count> apply(Plan plan) {
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        // Indexes 0 to 4 count groups, group nodes, parents, users and user nodes; an array is
        // used because the lambdas below need an effectively final variable.
        int[] c = new int[5];
        for (ImportedGroup ig : plan.groups) {
            chain = chain.thenCompose(v -> this.permissions.createOrUpdateGroup(ig.group));
            c[0]++;
        }
        for (ImportedGroup ig : plan.groups) {
            for (String p : ig.parents) {
                // The existence check runs when the step executes, after all groups were written,
                // so a parent unknown to both LuckPerms and this service is skipped.
                chain = chain.thenCompose(v -> this.permissions.group(p).isEmpty()
                    ? CompletableFuture.completedFuture(null)
                    : this.permissions.addParent(ig.group.id(), p).thenApply(x -> null));
                c[2]++;
            }
            for (ImportedNode n : ig.nodes) {
                chain = chain.thenCompose(
                    v -> this.permissions.setGroupNode(ig.group.id(), n.permission, n.state, n.contexts, n.expiresAt));
                c[1]++;
            }
        }
        for (ImportedUser iu : plan.users) {
            c[3]++;
            for (String g : iu.groups) {
                // Only the user's primary group is added with the primary flag; a group that does
                // not exist is skipped.
                boolean primary = g.equals(iu.primary);
                chain = chain.thenCompose(v -> this.permissions.group(g).isEmpty()
                    ? CompletableFuture.completedFuture(null)
                    : this.permissions.addUserGroup(iu.uuid, g, primary, null));
            }
            for (ImportedNode n : iu.nodes) {
                chain = chain.thenCompose(v -> this.permissions.setUserNode(iu.uuid, n.permission, n.state, n.contexts,
                    n.expiresAt));
                c[4]++;
            }
        }
        // The reload runs only after every write has completed, and a failed write skips it.
        return chain.thenCompose(v -> this.permissions.reloadGlobal())
            .thenApply(v -> new Count(c[0], c[1], c[2], c[3], c[4]));
    }

    /**
     * Calls a public no-argument method by name; any lookup or invocation error propagates to the
     * caller.
     */
    private static Object invoke(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    /**
     * Any failure, whether the method is missing or throws, yields null, which callers treat as
     * absent.
     */
    private static Object invokeOptional(Object target, String method) {
        try {
            Method m = target.getClass().getMethod(method);
            return m.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Accepts a plain value or an Optional; null, an empty Optional or a blank string yield the
     * fallback.
     */
    private static String optionalString(Object v, String fallback) {
        if (v == null) {
            return fallback;
        }
        if (v instanceof Optional<?> o) {
            return o.map(String::valueOf).orElse(fallback);
        }
        String s = String.valueOf(v);
        return s.isBlank() ? fallback : s;
    }

    /**
     * Accepts OptionalInt or any Number; an empty OptionalInt, null or any other type yields the
     * fallback.
     */
    private static int optionalInt(Object v, int fallback) {
        if (v == null) {
            return fallback;
        }
        if (v instanceof OptionalInt oi) {
            return oi.orElse(fallback);
        }
        if (v instanceof Number n) {
            return n.intValue();
        }
        return fallback;
    }

    /**
     * Follows getCause to the innermost throwable, used for the messages of both wrapped failures.
     */
    private static Throwable root(Throwable e) {
        Throwable x = e;
        while (x.getCause() != null) {
            x = x.getCause();
        }
        return x;
    }
}
