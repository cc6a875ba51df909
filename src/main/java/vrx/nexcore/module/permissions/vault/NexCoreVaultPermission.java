/*
 * Exposes PermissionService to other plugins through Vault's Permission API. String player
 * arguments become UUIDs, and a world becomes a lowercased world context, as a map for reads or a
 * "world=<name>" string for writes. Reads answer immediately from PermissionService, group
 * membership only from cached snapshots; writes start an asynchronous PermissionService call and
 * report success once it is handed off, logging any later failure. Group names are lowercased
 * before lookup.
 */
package vrx.nexcore.module.permissions.vault;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.module.permissions.PermissionService;
import vrx.nexcore.module.permissions.PermissionState;

public final class NexCoreVaultPermission extends Permission {
    private final Plugin owner;
    private final PermissionService permissions;
    private volatile boolean enabled = true;

    public NexCoreVaultPermission(Plugin owner, PermissionService permissions) {
        this.owner = Objects.requireNonNull(owner);
        this.permissions = Objects.requireNonNull(permissions);
        // Also fills the plugin field inherited from Vault's Permission base class.
        this.plugin = owner;
    }

    @Override public String getName() { return "NexCore"; }
    /**
     * False once disable() was called, the owning plugin is disabled, or the permission runtime is
     * inactive; queued writes return false in any of these cases.
     */
    @Override public boolean isEnabled() { return enabled && owner.isEnabled() && permissions.runtimeActive(); }
    @Override public boolean hasSuperPermsCompat() { return true; }
    @Override public boolean hasGroupSupport() { return true; }
    public void disable() { enabled = false; }

    @Override public boolean playerHas(String world, String player, String permission) {
        // Unresolvable names answer false rather than throwing.
        UUID u = resolveName(player); return u != null && permissions.has(u, permission, contexts(world));
    }
    @Override public boolean playerHas(String world, OfflinePlayer player, String permission) {
        return player != null && permissions.has(player.getUniqueId(), permission, contexts(world));
    }
    @Override public boolean playerAdd(String world, String player, String permission) {
        UUID u = resolveName(player); return u != null && queue(permissions.setUserNode(u, permission, PermissionState.ALLOW, contextString(world), null), "playerAdd");
    }
    @Override public boolean playerAdd(String world, OfflinePlayer player, String permission) {
        return player != null && queue(permissions.setUserNode(player.getUniqueId(), permission, PermissionState.ALLOW, contextString(world), null), "playerAdd");
    }
    @Override public boolean playerRemove(String world, String player, String permission) {
        // Removal sets NOT_SET, clearing the node instead of writing an explicit DENY.
        UUID u = resolveName(player); return u != null && queue(permissions.setUserNode(u, permission, PermissionState.NOT_SET, contextString(world), null), "playerRemove");
    }
    @Override public boolean playerRemove(String world, OfflinePlayer player, String permission) {
        return player != null && queue(permissions.setUserNode(player.getUniqueId(), permission, PermissionState.NOT_SET, contextString(world), null), "playerRemove");
    }
    @Override public boolean groupHas(String world, String group, String permission) {
        // The group must exist, so checks against unknown groups answer false.
        return permissions.group(group.toLowerCase(Locale.ROOT)).isPresent() && permissions.groupHas(group.toLowerCase(Locale.ROOT), permission, contexts(world));
    }
    @Override public boolean groupAdd(String world, String group, String permission) {
        // Writes to a group that does not exist are refused synchronously with false.
        String g = group.toLowerCase(Locale.ROOT); return permissions.group(g).isPresent() && queue(permissions.setGroupNode(g, permission, PermissionState.ALLOW, contextString(world), null), "groupAdd");
    }
    @Override public boolean groupRemove(String world, String group, String permission) {
        String g = group.toLowerCase(Locale.ROOT); return permissions.group(g).isPresent() && queue(permissions.setGroupNode(g, permission, PermissionState.NOT_SET, contextString(world), null), "groupRemove");
    }
    @Override public boolean playerInGroup(String world, String player, String group) {
        UUID u = resolveName(player); return u != null && inGroup(u, group);
    }
    @Override public boolean playerInGroup(String world, OfflinePlayer player, String group) {
        return player != null && inGroup(player.getUniqueId(), group);
    }
    @Override public boolean playerAddGroup(String world, String player, String group) {
        UUID u = resolveName(player); return u != null && addGroup(u, group);
    }
    @Override public boolean playerAddGroup(String world, OfflinePlayer player, String group) {
        return player != null && addGroup(player.getUniqueId(), group);
    }
    @Override public boolean playerRemoveGroup(String world, String player, String group) {
        UUID u = resolveName(player); return u != null && removeGroup(u, group);
    }
    @Override public boolean playerRemoveGroup(String world, OfflinePlayer player, String group) {
        return player != null && removeGroup(player.getUniqueId(), group);
    }
    @Override public String[] getPlayerGroups(String world, String player) {
        UUID u = resolveName(player); return u == null ? new String[0] : groups(u);
    }
    @Override public String[] getPlayerGroups(String world, OfflinePlayer player) {
        return player == null ? new String[0] : groups(player.getUniqueId());
    }
    @Override public String getPrimaryGroup(String world, String player) {
        UUID u = resolveName(player); return u == null ? null : permissions.primaryGroup(u);
    }
    @Override public String getPrimaryGroup(String world, OfflinePlayer player) {
        return player == null ? null : permissions.primaryGroup(player.getUniqueId());
    }
    @Override public String[] getGroups() { return permissions.groups().stream().map(g -> g.id()).toArray(String[]::new); }

    private boolean inGroup(UUID u, String group) {
        // Reads only the cached snapshot: a user not in the cache is in no group, and the name
        // match ignores case.
        return permissions.cached(u).map(s -> s.groups().stream().anyMatch(g -> g.groupId().equalsIgnoreCase(group))).orElse(false);
    }
    private String[] groups(UUID u) {
        // Distinct keeps each group id once; users not in the cache get an empty array.
        return permissions.cached(u).map(s -> s.groups().stream().map(g -> g.groupId()).distinct().toArray(String[]::new)).orElseGet(() -> new String[0]);
    }
    private boolean addGroup(UUID u, String group) {
        // String.valueOf turns a null group into the text "null", which then fails the existence
        // check unless such a group exists.
        String g = String.valueOf(group).toLowerCase(Locale.ROOT);
        return permissions.group(g).isPresent() && queue(permissions.addUserGroup(u, g, false, null), "playerAddGroup");
    }
    private boolean removeGroup(UUID u, String group) {
        // Unlike addGroup, no existence check is made; the result is mapped to null because queue
        // only cares about completion or failure.
        return queue(permissions.removeUserGroup(u, String.valueOf(group).toLowerCase(Locale.ROOT)).thenApply(x -> null), "playerRemoveGroup");
    }
    // Writes run asynchronously; failures are only logged.
    private boolean queue(java.util.concurrent.CompletableFuture<?> future, String action) {
        if (!isEnabled()) return false;
        // A true result only means the write was handed off; its eventual outcome shows up only as
        // a warning in the owner's log.
        future.whenComplete((v, e) -> { if (e != null) owner.getLogger().log(Level.WARNING, "Vault permission write-behind failed for " + action, e); });
        return true;
    }
    /**
     * A null or blank world means a global query with no context; otherwise "World_Nether" becomes
     * {world=world_nether}.
     */
    private Map<String, String> contexts(String world) { return world == null || world.isBlank() ? Map.of() : Map.of("world", world.toLowerCase(Locale.ROOT)); }
    /**
     * Same rule for writes, as a single context string, or an empty string for global.
     */
    private String contextString(String world) { return world == null || world.isBlank() ? "" : "world=" + world.toLowerCase(Locale.ROOT); }
    private UUID resolveName(String player) {
        if (player == null || player.isBlank()) return null;
        // A string that parses as a UUID is used directly, with no name lookup.
        try { return UUID.fromString(player); } catch (IllegalArgumentException ignored) {}
        // Name lookup through Bukkit happens only on the main thread; elsewhere non-UUID names
        // resolve to null and the caller answers false, an empty array or null.
        if (!org.bukkit.Bukkit.isPrimaryThread()) return null;
        return org.bukkit.Bukkit.getOfflinePlayer(player).getUniqueId();
    }
}
