/*
 * Implements an administrative permissions command and its tab completion on top of the registered
 * PermissionService. A call passes the base permission check, finds the service, then dispatches
 * on the first argument to group, user, search or reload handlers; each handler checks its own
 * finer permission and parses its positional arguments. Every change goes through mutateGroup or
 * mutateUser, which first run a guard future and only then the service operation, reporting the
 * outcome from the server thread. Parse and permission problems surface as
 * IllegalArgumentException or IllegalStateException, which onCommand turns into an error message.
 * The services are looked up again on every call, so the class keeps no state beyond the plugin
 * and the message service.
 */
package vrx.nexcore.permission;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.config.DurationParser;
import vrx.nexcore.module.permissions.PermissionModels;
import vrx.nexcore.module.permissions.PermissionSecurityService;
import vrx.nexcore.module.permissions.PermissionService;
import vrx.nexcore.module.permissions.PermissionState;
import vrx.nexcore.service.MessageService;

/**
 * Safe administrative command over {@link PermissionService}.
 */
public final class PermissionsCommand implements TabExecutor {
    /**
     * Prefix for every permission this command checks; each check appends a suffix such as "use"
     * or "group.edit".
     */
    private static final String BASE = "nexcore.permissions.";
    /**
     * Needed only so that results of async futures can be scheduled back onto the server thread.
     */
    private final Plugin plugin;
    private final MessageService messages;

    public PermissionsCommand(Plugin plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The base permission is checked before the service lookup, so a sender without it is told
        // only that permission is missing.
        if (!sender.hasPermission(BASE + "use")) { messages.send(sender, "no-permission"); return true; }
        // The service is fetched from the services manager on each call, so it can come and go at
        // runtime; when it is absent, no subcommand runs.
        if (service() == null) { messages.send(sender, "permissions-admin.unavailable"); return true; }
        if (args.length == 0) { usage(sender); return true; }
        // Only exceptions thrown while the handler runs synchronously are caught here; failures
        // inside futures are reported later through error().
        try {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "group" -> group(sender, args);
                case "user" -> user(sender, args);
                case "search" -> search(sender, args);
                case "reload" -> reload(sender);
                default -> usage(sender);
            }
        } catch (IllegalArgumentException | IllegalStateException exception) {
            // NumberFormatException is a subtype of IllegalArgumentException, so stray parse
            // failures also end up in this message instead of escaping to the server.
            messages.send(sender, "permissions-admin.error", Map.of("reason", safe(exception)));
        }
        return true;
    }

    /**
     * Viewing is the minimum for every group subcommand; create, delete, set, parent and
     * permission each add a stronger check on top.
     */
    private void group(CommandSender sender, String[] args) {
        require(sender, BASE + "group.view");
        if (args.length < 2) { messages.send(sender, "permissions-admin.group-usage"); return; }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "list" -> listGroups(sender);
            // The id is normalized inside groupInfo, so "VIP" and "vip" show the same group.
            case "info" -> { requireArgs(args, 3); groupInfo(sender, args[2]); }
            case "create" -> {
                require(sender, BASE + "group.edit");
                requireArgs(args, 3);
                String id = normalizeGroup(args[2]);
                // Extra words are joined into a display name, so "group create vip Very Important"
                // gives display "Very Important"; with no extra words the display name equals the
                // id.
                String display = args.length > 3 ? join(args, 3) : id;
                // A weight of 0 is passed to the guard because the new group is built with weight
                // 0, priority 0, blank texts, not default and revision 1.
                mutateGroup(sender, id, 0, null, () -> service().createOrUpdateGroup(new PermissionModels.Group(id, display, "", "", "", "", 0, 0, false, 1L)), "permissions-admin.group-created", Map.of("group", id));
            }
            case "delete" -> {
                require(sender, BASE + "group.delete");
                requireArgs(args, 3);
                // Nothing is deleted unless the fourth argument is the literal word "confirm";
                // without it the sender only gets a prompt that echoes the raw, unnormalized id.
                if (args.length < 4 || !args[3].equalsIgnoreCase("confirm")) { messages.send(sender, "permissions-admin.delete-confirm", Map.of("group", args[2])); return; }
                String id = normalizeGroup(args[2]);
                // The guard gets neither weight nor parent, so a delete is checked only against
                // the group itself.
                mutateGroup(sender, id, null, null, () -> service().deleteGroup(id).thenAccept(v -> {}), "permissions-admin.group-deleted", Map.of("group", id));
            }
            case "set" -> groupSet(sender, args);
            case "parent" -> groupParent(sender, args);
            case "permission", "perm" -> groupPermission(sender, args);
            default -> messages.send(sender, "permissions-admin.group-usage");
        }
    }

    /**
     * Needs at least five arguments: "group set <id> <field> <value...>"; the value may span
     * several words.
     */
    private void groupSet(CommandSender sender, String[] args) {
        require(sender, BASE + "group.edit");
        requireArgs(args, 5);
        String id = normalizeGroup(args[2]);
        // The group must already exist; set never creates one.
        var current = service().group(id).orElseThrow(() -> new IllegalArgumentException("Unknown group '" + id + "'."));
        String field = args[3].toLowerCase(Locale.ROOT);
        String value = join(args, 4);
        PermissionModels.Group updated;
        // Stays null unless the weight changes, so the guard can check a proposed new weight only
        // when there is one.
        Integer proposedWeight = null;
        switch (field) {
            case "display", "displayname" -> updated = copy(current, value, current.description(), current.prefix(), current.suffix(), current.color(), current.weight(), current.priority(), current.defaultGroup());
            case "description" -> updated = copy(current, current.displayName(), value, current.prefix(), current.suffix(), current.color(), current.weight(), current.priority(), current.defaultGroup());
            case "prefix" -> updated = copy(current, current.displayName(), current.description(), value, current.suffix(), current.color(), current.weight(), current.priority(), current.defaultGroup());
            case "suffix" -> updated = copy(current, current.displayName(), current.description(), current.prefix(), value, current.color(), current.weight(), current.priority(), current.defaultGroup());
            case "color" -> updated = copy(current, current.displayName(), current.description(), current.prefix(), current.suffix(), value, current.weight(), current.priority(), current.defaultGroup());
            // A weight outside -100000 to 100000 is rejected before anything is sent to the
            // service or the guard.
            case "weight" -> { int weight = integer(value, -100_000, 100_000, "weight"); proposedWeight = weight; updated = copy(current, current.displayName(), current.description(), current.prefix(), current.suffix(), current.color(), weight, current.priority(), current.defaultGroup()); }
            case "priority" -> updated = copy(current, current.displayName(), current.description(), current.prefix(), current.suffix(), current.color(), current.weight(), integer(value, -100_000, 100_000, "priority"), current.defaultGroup());
            case "default" -> updated = copy(current, current.displayName(), current.description(), current.prefix(), current.suffix(), current.color(), current.weight(), current.priority(), bool(value));
            default -> throw new IllegalArgumentException("Unknown group field '" + field + "'.");
        }
        // The updated record is built before the guard runs, but it is stored only if the guard
        // future completes normally.
        mutateGroup(sender, id, proposedWeight, null, () -> service().createOrUpdateGroup(updated), "permissions-admin.group-updated", Map.of("group", id, "field", field));
    }

    /**
     * Expects "group parent <add|remove> <group> <parent>", both ids normalized the same way.
     */
    private void groupParent(CommandSender sender, String[] args) {
        require(sender, BASE + "group.edit");
        requireArgs(args, 5);
        String action = args[2].toLowerCase(Locale.ROOT);
        String group = normalizeGroup(args[3]);
        String parent = normalizeGroup(args[4]);
        // The operation is wrapped in a supplier so the service call does not start until the
        // guard has passed.
        Supplier<CompletableFuture<Void>> op = switch (action) {
            case "add" -> () -> service().addParent(group, parent).thenAccept(v -> {});
            case "remove" -> () -> service().removeParent(group, parent).thenAccept(v -> {});
            default -> throw new IllegalArgumentException("Use parent add or parent remove.");
        };
        // The parent id goes to the guard only when adding; removing a parent is guarded against
        // the child group alone.
        mutateGroup(sender, group, null, action.equals("add") ? parent : null, op, action.equals("add") ? "permissions-admin.parent-added" : "permissions-admin.parent-removed", Map.of("group", group, "parent", parent));
    }

    /**
     * Node edits need node.edit rather than group.edit, and the call must read "group permission
     * set <group> <node> <state> [contexts] [duration]".
     */
    private void groupPermission(CommandSender sender, String[] args) {
        require(sender, BASE + "node.edit");
        requireArgs(args, 6);
        // Only the "set" verb exists; "unset" is chosen through the state argument rather than a
        // separate verb.
        if (!args[2].equalsIgnoreCase("set")) throw new IllegalArgumentException("Use: group permission set <group> <node> <allow|deny|unset> [contexts] [duration]");
        String group = normalizeGroup(args[3]);
        String node = args[4];
        PermissionState state = state(args[5]);
        // A missing contexts argument or a "-" gives an empty string, which the service receives
        // as the context set.
        String contexts = optional(args, 6);
        // Here "-" turns into "" and then into null, meaning a permanent node, so "- -" skips both
        // optional arguments.
        Long expires = expiry(optional(args, 7));
        mutateGroup(sender, group, null, null, () -> service().setGroupNode(group, node, state, contexts, expires), "permissions-admin.node-set", Map.of("owner", group, "permission", node, "state", state.name()));
    }

    /**
     * The player is resolved before the action is read, so an unknown name fails even when the
     * action word is wrong.
     */
    private void user(CommandSender sender, String[] args) {
        require(sender, BASE + "user.view");
        if (args.length < 2) { messages.send(sender, "permissions-admin.user-usage"); return; }
        // Accepts a UUID, an online player's exact name or a name the server has seen before.
        UUID target = resolvePlayer(args[1]);
        // With only the player argument, this branch shows info without asking for anything beyond
        // user.view.
        if (args.length == 2) { userInfo(sender, target, args[1]); return; }
        String action = args[2].toLowerCase(Locale.ROOT);
        switch (action) {
            case "info", "show" -> userInfo(sender, target, args[1]);
            case "group", "groups", "parent" -> userGroup(sender, target, args);
            case "permission", "permissions", "perm" -> userPermission(sender, target, args);
            case "check", "has", "test" -> userCheck(sender, target, args);
            default -> messages.send(sender, "permissions-admin.user-usage");
        }
    }

    /**
     * Expects "user <player> group <add|remove|primary> <group> [duration] [primary]".
     */
    private void userGroup(CommandSender sender, UUID target, String[] args) {
        require(sender, BASE + "user.edit");
        if (args.length < 4) { messages.send(sender, "permissions-admin.user-group-usage", Map.of("player", args[1])); return; }
        String action = args[3].toLowerCase(Locale.ROOT);
        // The action is read first, but without a group id only the usage message is sent.
        if (args.length < 5) { messages.send(sender, "permissions-admin.user-group-usage", Map.of("player", args[1])); return; }
        String group = normalizeGroup(args[4]);
        switch (action) {
            case "add" -> {
                Long expires = expiry(optional(args, 5));
                // "primary" counts only as the sixth argument, so "user Steve group add vip -
                // primary" adds a permanent primary membership.
                boolean primary = args.length > 6 && args[6].equalsIgnoreCase("primary");
                mutateUser(sender, target, group, () -> service().addUserGroup(target, group, primary, expires), "permissions-admin.user-group-added", Map.of("player", args[1], "group", group));
            }
            case "remove", "delete" -> mutateUser(sender, target, group, () -> service().removeUserGroup(target, group).thenAccept(v -> {}), "permissions-admin.user-group-removed", Map.of("player", args[1], "group", group));
            case "primary", "set", "setprimary" -> mutateUser(sender, target, group, () -> service().setPrimary(target, group).thenAccept(v -> {}), "permissions-admin.user-primary", Map.of("player", args[1], "group", group));
            default -> messages.send(sender, "permissions-admin.user-group-usage", Map.of("player", args[1]));
        }
    }

    /**
     * Expects "user <player> permission set <node> <state> [contexts] [duration]"; any other verb
     * shows usage.
     */
    private void userPermission(CommandSender sender, UUID target, String[] args) {
        require(sender, BASE + "node.edit");
        if (args.length < 4 || !args[3].equalsIgnoreCase("set")) {
            messages.send(sender, "permissions-admin.user-permission-usage", Map.of("player", args[1]));
            return;
        }
        // Node and state are both required; with fewer than six arguments the usage is sent and
        // nothing changes.
        if (args.length < 6) { messages.send(sender, "permissions-admin.user-permission-usage", Map.of("player", args[1])); return; }
        String node = args[4];
        PermissionState state = state(args[5]);
        String contexts = optional(args, 6);
        Long expires = expiry(optional(args, 7));
        // The guard gets a null group, since a node change does not touch group membership.
        mutateUser(sender, target, null, () -> service().setUserNode(target, node, state, contexts, expires), "permissions-admin.node-set", Map.of("owner", args[1], "permission", node, "state", state.name()));
    }

    /**
     * Read-only: loads the user's snapshot and asks the service to resolve one node under optional
     * contexts, without changing anything.
     */
    private void userCheck(CommandSender sender, UUID target, String[] args) {
        require(sender, BASE + "node.view");
        if (args.length < 4) { messages.send(sender, "permissions-admin.user-check-usage", Map.of("player", args[1])); return; }
        String node = args[3];
        String contexts = optional(args, 4);
        // The result arrives on whatever thread finishes the load, so main() moves the reply onto
        // the server thread.
        service().load(target).whenComplete((snapshot, error) -> main(() -> {
            if (error != null) { error(sender, error); return; }
            // The context string is canonicalized and split into a map before resolution, so its
            // spelling and order match the stored form.
            var decision = service().resolve(snapshot, node, parseContexts(contexts));
            messages.send(sender, "permissions-admin.check", Map.of("player", args[1], "permission", node, "state", decision.state().name(), "sources", decision.sources().size()));
            // At most twelve sources are listed, while the header above still reports the full
            // source count.
            for (var source : decision.sources().stream().limit(12).toList()) {
                messages.send(sender, "permissions-admin.check-source", Map.of("kind", source.kind(), "owner", source.owner(), "node", source.permission(), "state", source.state().name(), "contexts", source.contexts().isBlank() ? "global" : source.contexts()));
            }
        }));
    }

    /**
     * Group list view; it needs only group.view, which group() already checked.
     */
    private void listGroups(CommandSender sender) {
        var groups = service().groups();
        messages.send(sender, "permissions-admin.group-list-header", Map.of("count", groups.size()));
        for (var group : groups) {
            messages.send(sender, "permissions-admin.group-list-entry", Map.of("id", group.id(), "display", group.displayName(), "weight", group.weight(), "default", group.defaultGroup() ? "yes" : "no"));
        }
    }

    /**
     * Parents are looked up twice, once for the emptiness test and once for the joined list, for
     * example "default, staff".
     */
    private void groupInfo(CommandSender sender, String raw) {
        String id = normalizeGroup(raw);
        var group = service().group(id).orElseThrow(() -> new IllegalArgumentException("Unknown group '" + id + "'."));
        messages.send(sender, "permissions-admin.group-info", Map.of(
                "id", group.id(), "display", group.displayName(), "weight", group.weight(), "priority", group.priority(),
                "prefix", empty(group.prefix()), "suffix", empty(group.suffix()),
                "parents", service().parents(id).isEmpty() ? "none" : String.join(", ", service().parents(id)),
                "nodes", service().groupNodes(id).size()));
    }

    /**
     * The snapshot load and the node fetch are both started here and combined; if either fails,
     * error() gets the failure.
     */
    private void userInfo(CommandSender sender, UUID target, String label) {
        // Two results of different types are packed into an Object array and cast back on the
        // server thread.
        service().load(target).thenCombine(service().userNodes(target), (snapshot, nodes) -> new Object[]{snapshot, nodes}).whenComplete((result, error) -> main(() -> {
            if (error != null) { error(sender, error); return; }
            var snapshot = (PermissionModels.UserSnapshot) result[0];
            @SuppressWarnings("unchecked") var nodes = (List<PermissionModels.Node>) result[1];
            // Each membership shows as its id, a "*" when primary and "@" plus the expiry millis
            // when set, so a primary vip ending at 5000 reads "vip*@5000".
            String groups = snapshot.groups().stream().map(g -> g.groupId() + (g.primary() ? "*" : "") + expiryText(g.expiresAt())).reduce((a, b) -> a + ", " + b).orElse("none");
            messages.send(sender, "permissions-admin.user-info", Map.of("player", label, "uuid", target, "primary", service().primaryGroup(target), "groups", groups, "nodes", nodes.size()));
        }));
    }

    /**
     * Searches the permissions known through service discovery, matching the query text inside
     * either the node or the plugin name.
     */
    private void search(CommandSender sender, String[] args) {
        require(sender, BASE + "node.view");
        // Everything after "search" forms one lowercase query, so "search Fly Mode" looks for "fly
        // mode"; no query matches every entry.
        String query = args.length > 1 ? join(args, 1).toLowerCase(Locale.ROOT) : "";
        // Matches are capped at fifty entries, and the header count reports the capped size.
        var matches = service().discover().stream().filter(p -> query.isBlank() || p.node().toLowerCase(Locale.ROOT).contains(query) || p.plugin().toLowerCase(Locale.ROOT).contains(query)).limit(50).toList();
        messages.send(sender, "permissions-admin.search-header", Map.of("query", query.isBlank() ? "*" : query, "count", matches.size()));
        for (var permission : matches) messages.send(sender, "permissions-admin.search-entry", Map.of("plugin", permission.plugin(), "permission", permission.node(), "default", permission.defaultValue()));
    }

    /**
     * The cache is invalidated only after the global reload succeeds; if the reload fails, the
     * cache is left alone and the error is shown.
     */
    private void reload(CommandSender sender) { require(sender, BASE + "reload"); complete(sender, service().reloadGlobal().thenRun(service()::invalidateAll), "permissions-admin.reloaded", Map.of()); }

    /**
     * The guard runs first and the operation supplier is called only when it succeeds, so a
     * rejected guard leaves storage untouched.
     */
    private void mutateGroup(CommandSender sender, String group, Integer weight, String parent, Supplier<CompletableFuture<Void>> operation, String successKey, Map<String, ?> placeholders) {
        CompletableFuture<Void> guarded = guardGroup(sender, group, weight, parent);
        complete(sender, guarded.thenCompose(v -> operation.get()), successKey, placeholders);
    }

    /**
     * Same order as mutateGroup, but the guard is checked against the target player and the group
     * involved, if any.
     */
    private void mutateUser(CommandSender sender, UUID target, String group, Supplier<CompletableFuture<Void>> operation, String successKey, Map<String, ?> placeholders) {
        CompletableFuture<Void> guarded = guardUser(sender, target, group);
        complete(sender, guarded.thenCompose(v -> operation.get()), successKey, placeholders);
    }

    /**
     * Console always passes; a player goes through the security service, and any other sender
     * type, such as a command block, is refused.
     */
    private CompletableFuture<Void> guardGroup(CommandSender sender, String group, Integer weight, String parent) {
        if (sender instanceof ConsoleCommandSender) return CompletableFuture.completedFuture(null);
        if (sender instanceof Player player) {
            PermissionSecurityService security = security();
            // If the security service is not registered, player edits fail instead of running
            // without a guard.
            return security == null ? CompletableFuture.failedFuture(new IllegalStateException("Permission security service is unavailable.")) : security.guardGroupMutation(player.getUniqueId(), group, weight, parent);
        }
        return CompletableFuture.failedFuture(new IllegalStateException("Unsupported command sender."));
    }

    private CompletableFuture<Void> guardUser(CommandSender sender, UUID target, String group) {
        if (sender instanceof ConsoleCommandSender) return CompletableFuture.completedFuture(null);
        if (sender instanceof Player player) {
            PermissionSecurityService security = security();
            return security == null ? CompletableFuture.failedFuture(new IllegalStateException("Permission security service is unavailable.")) : security.guardUserMutation(player.getUniqueId(), target, group);
        }
        return CompletableFuture.failedFuture(new IllegalStateException("Unsupported command sender."));
    }

    /**
     * The "working" message is sent at once because the result arrives later, possibly from
     * another thread.
     */
    private void complete(CommandSender sender, CompletableFuture<?> future, String successKey, Map<String, ?> placeholders) {
        messages.send(sender, "permissions-admin.working");
        // Success or error is always reported on the server thread through main().
        future.whenComplete((ignored, error) -> main(() -> {
            if (error != null) error(sender, error);
            else messages.send(sender, successKey, placeholders);
        }));
    }

    /**
     * Async failures arrive wrapped, so the innermost cause is used to show the real reason.
     */
    private void error(CommandSender sender, Throwable error) { messages.send(sender, "permissions-admin.error", Map.of("reason", safe(root(error)))); }
    /**
     * Returns null when no provider is registered; every caller checks for that or runs only after
     * onCommand already did.
     */
    private PermissionService service() { return Bukkit.getServicesManager().load(PermissionService.class); }
    private PermissionSecurityService security() { return Bukkit.getServicesManager().load(PermissionSecurityService.class); }

    /**
     * Completion follows the same tree as onCommand and returns nothing when the base permission
     * or the service is missing.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(BASE + "use")) return List.of();
        PermissionService service = service();
        if (service == null) return List.of();
        // The first argument picks the branch; later positions are handled by the group and user
        // helpers.
        if (args.length == 1) return filter(List.of("group", "user", "search", "reload"), args[0]);
        if (args[0].equalsIgnoreCase("group")) return completeGroup(service, args);
        if (args[0].equalsIgnoreCase("user")) return completeUser(service, args);
        if (args[0].equalsIgnoreCase("search") && args.length == 2) return permissionNodes(service, args[1]);
        return List.of();
    }

    /**
     * Every suggestion depends on the argument position, and only canonical words are offered even
     * where the command accepts aliases.
     */
    private List<String> completeGroup(PermissionService service, String[] args) {
        if (args.length == 2) return filter(List.of("list", "info", "create", "delete", "set", "parent", "permission"), args[1]);
        // For info, delete and set, the third argument is a group id, so existing ids are offered.
        if (args.length == 3 && List.of("info", "delete", "set").contains(args[1].toLowerCase(Locale.ROOT))) return groups(service, args[2]);
        if (args.length == 3 && args[1].equalsIgnoreCase("parent")) return filter(List.of("add", "remove"), args[2]);
        if (args.length == 3 && (args[1].equalsIgnoreCase("permission") || args[1].equalsIgnoreCase("perm"))) return filter(List.of("set"), args[2]);
        if (args.length == 4 && args[1].equalsIgnoreCase("set")) return filter(List.of("display", "description", "prefix", "suffix", "color", "weight", "priority", "default"), args[3]);
        if (args.length == 4 && args[1].equalsIgnoreCase("delete")) return filter(List.of("confirm"), args[3]);
        // For parent, the fourth argument is the child group and the fifth the parent, and both
        // complete from existing ids.
        if (args.length == 4 && args[1].equalsIgnoreCase("parent")) return groups(service, args[3]);
        if (args.length == 5 && args[1].equalsIgnoreCase("parent")) return groups(service, args[4]);
        if (args.length == 4 && (args[1].equalsIgnoreCase("permission") || args[1].equalsIgnoreCase("perm"))) return groups(service, args[3]);
        if (args.length == 5 && (args[1].equalsIgnoreCase("permission") || args[1].equalsIgnoreCase("perm"))) return permissionNodes(service, args[4]);
        if (args.length == 6 && (args[1].equalsIgnoreCase("permission") || args[1].equalsIgnoreCase("perm"))) return filter(List.of("allow", "deny", "unset"), args[5]);
        return List.of();
    }

    /**
     * Player names are taken only from online players, though the command also accepts UUIDs and
     * cached offline names.
     */
    private List<String> completeUser(PermissionService service, String[] args) {
        if (args.length == 2) return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).sorted().toList(), args[1]);
        if (args.length == 3) return filter(List.of("info", "group", "parent", "permission", "check"), args[2]);
        // Aliases are recognized here so completion keeps working after a player typed "groups" or
        // "has".
        boolean groupAction = args[2].equalsIgnoreCase("group") || args[2].equalsIgnoreCase("groups") || args[2].equalsIgnoreCase("parent");
        boolean permissionAction = args[2].equalsIgnoreCase("permission") || args[2].equalsIgnoreCase("permissions") || args[2].equalsIgnoreCase("perm");
        boolean checkAction = args[2].equalsIgnoreCase("check") || args[2].equalsIgnoreCase("has") || args[2].equalsIgnoreCase("test");
        if (args.length == 4 && groupAction) return filter(List.of("add", "remove", "primary", "set"), args[3]);
        if (args.length == 5 && groupAction) return groups(service, args[4]);
        if (args.length == 4 && permissionAction) return filter(List.of("set"), args[3]);
        if (args.length == 5 && permissionAction) return permissionNodes(service, args[4]);
        if (args.length == 6 && permissionAction) return filter(List.of("allow", "deny", "unset"), args[5]);
        if (args.length == 4 && checkAction) return permissionNodes(service, args[3]);
        return List.of();
    }

    /**
     * Offers group ids that start with what has been typed, ignoring case.
     */
    private List<String> groups(PermissionService service, String prefix) { return filter(service.groups().stream().map(PermissionModels.Group::id).toList(), prefix); }
    private List<String> permissionNodes(PermissionService service, String prefix) {
        String p = prefix.toLowerCase(Locale.ROOT);
        // Discovered nodes can repeat across sources, so duplicates are removed before the list is
        // cut to one hundred.
        return service.discover().stream().map(PermissionModels.DiscoveredPermission::node).filter(v -> v.toLowerCase(Locale.ROOT).startsWith(p)).distinct().limit(100).toList();
    }

    /**
     * Order of lookup: a UUID string, then an exact online name, then the offline cache.
     */
    private UUID resolvePlayer(String value) {
        // A failed UUID parse just means the value is a name, so the exception is dropped.
        try { return UUID.fromString(value); } catch (IllegalArgumentException ignored) {}
        Player online = Bukkit.getPlayerExact(value);
        if (online != null) return online.getUniqueId();
        OfflinePlayer offline = Bukkit.getOfflinePlayer(value);
        // A name the server has never seen is refused rather than turned into an unknown UUID.
        if (!offline.hasPlayedBefore() && !offline.isOnline()) throw new IllegalArgumentException("Unknown player '" + value + "'. Use a UUID for players not cached by the server.");
        return offline.getUniqueId();
    }

    /**
     * Returns an insertion-ordered map; an empty or blank context string gives an empty map,
     * meaning no contexts.
     */
    private Map<String,String> parseContexts(String raw) {
        Map<String,String> out = new LinkedHashMap<>();
        String canonical = PermissionService.canonicalContexts(raw);
        if (canonical.isBlank()) return out;
        for (String part : canonical.split(";")) {
            int i = part.indexOf('=');
            // Parts with no "=" or with "=" first are skipped, so "world=nether;flag" keeps only
            // world.
            if (i > 0) out.put(part.substring(0, i), part.substring(i + 1));
        }
        return out;
    }

    /**
     * Returns an absolute expiry in epoch millis, or null for a permanent entry.
     */
    private Long expiry(String raw) {
        // Blank, "-", "permanent" and "perm" all mean no expiry.
        if (raw == null || raw.isBlank() || raw.equals("-") || raw.equalsIgnoreCase("permanent") || raw.equalsIgnoreCase("perm")) return null;
        Duration duration = DurationParser.parse(raw, "permission duration");
        long millis = duration.toMillis();
        // A zero or negative duration is refused, so an expiry always lies in the future.
        if (millis <= 0) throw new IllegalArgumentException("Permission duration must be greater than zero.");
        // addExact throws ArithmeticException on overflow; that is not caught by onCommand.
        return Math.addExact(System.currentTimeMillis(), millis);
    }

    /**
     * Each state has three accepted spellings in any case, for example "YES" gives ALLOW and
     * "not_set" gives NOT_SET.
     */
    private PermissionState state(String raw) {
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "allow", "true", "yes" -> PermissionState.ALLOW;
            case "deny", "false", "no" -> PermissionState.DENY;
            case "unset", "remove", "not_set" -> PermissionState.NOT_SET;
            default -> throw new IllegalArgumentException("State must be allow, deny or unset.");
        };
    }

    /**
     * Rebuilds a group with the given fields while keeping its id; the revision is raised to at
     * least 1, so 0 becomes 1 and 5 stays 5.
     */
    private PermissionModels.Group copy(PermissionModels.Group g, String display, String description, String prefix, String suffix, String color, int weight, int priority, boolean def) {
        return new PermissionModels.Group(g.id(), display, description, prefix, suffix, color, weight, priority, def, Math.max(1L, g.revision()));
    }
    private void usage(CommandSender sender) { messages.send(sender, "permissions-admin.usage"); }
    /**
     * Thrown as IllegalStateException so onCommand reports the missing permission through the
     * error message.
     */
    private void require(CommandSender sender, String permission) { if (!sender.hasPermission(permission)) throw new IllegalStateException("Missing permission: " + permission); }
    private void requireArgs(String[] args, int count) { if (args.length < count) throw new IllegalArgumentException("Not enough arguments."); }
    /**
     * Lowercases first, then allows 1 to 64 characters of letters, digits, "_" and "-", starting
     * with a letter or digit; "VIP_Plus" becomes "vip_plus", while "_vip" is rejected.
     */
    private String normalizeGroup(String id) { String value = id.toLowerCase(Locale.ROOT); if (!value.matches("[a-z0-9][a-z0-9_-]{0,63}")) throw new IllegalArgumentException("Invalid group id."); return value; }
    /**
     * Returns "" both when the argument is absent and when it is "-", so "-" can hold a place for
     * a later argument.
     */
    private String optional(String[] args, int index) { return args.length > index && !args[index].equals("-") ? args[index] : ""; }
    /**
     * Joins from the given index to the end with single spaces, so repeated spaces typed by the
     * sender are not kept.
     */
    private String join(String[] args, int from) { return String.join(" ", Arrays.copyOfRange(args, from, args.length)); }
    /**
     * Only NumberFormatException is caught, so the range message passes through unchanged; "abc"
     * gives "weight must be a number." and "200000" gives the range message.
     */
    private int integer(String raw, int min, int max, String name) { try { int value = Integer.parseInt(raw); if (value < min || value > max) throw new IllegalArgumentException(name + " must be between " + min + " and " + max + "."); return value; } catch (NumberFormatException e) { throw new IllegalArgumentException(name + " must be a number."); } }
    /**
     * Accepts true, yes, on or false, no, off in any case; anything else is refused.
     */
    private boolean bool(String raw) { if (raw.equalsIgnoreCase("true") || raw.equalsIgnoreCase("yes") || raw.equalsIgnoreCase("on")) return true; if (raw.equalsIgnoreCase("false") || raw.equalsIgnoreCase("no") || raw.equalsIgnoreCase("off")) return false; throw new IllegalArgumentException("Value must be true or false."); }
    private String empty(String value) { return value == null || value.isBlank() ? "-" : value; }
    /**
     * Permanent memberships add nothing; timed ones add "@" and the raw millis.
     */
    private String expiryText(Long expires) { return expires == null ? "" : "@" + expires; }
    // Strips the internal "SECURITY:" marker before showing the reason to the sender.
    private String safe(Throwable error) { String message = error.getMessage(); return message == null || message.isBlank() ? error.getClass().getSimpleName() : message.replace("SECURITY:", ""); }
    /**
     * Follows the cause chain to its end, so a CompletionException wrapping the real error shows
     * the real one.
     */
    private Throwable root(Throwable error) { Throwable x = error; while (x.getCause() != null) x = x.getCause(); return x; }
    /**
     * Runs at once on the server thread, otherwise schedules the task for the next tick, so Bukkit
     * API calls inside stay on the server thread.
     */
    private void main(Runnable runnable) { if (Bukkit.isPrimaryThread()) runnable.run(); else Bukkit.getScheduler().runTask(plugin, runnable); }
    /**
     * Matching is a case-insensitive prefix test, and an empty prefix keeps every value.
     */
    private List<String> filter(List<String> values, String prefix) { String p = prefix.toLowerCase(Locale.ROOT); return values.stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(p)).toList(); }
}
