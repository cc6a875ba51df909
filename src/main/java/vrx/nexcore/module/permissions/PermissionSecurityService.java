/*
 * Decides whether an actor may change a user, a group or another player, returning futures that
 * complete normally when allowed and exceptionally with an IllegalStateException whose message
 * starts with "SECURITY:" when refused. Each guard loads snapshots from PermissionService and
 * joins them with a main-thread Bukkit permission check. Holding the override node, either in
 * Bukkit or as resolved by PermissionService, skips all other checks. Hierarchy compares each
 * user's highest resolved group weight.
 */
package vrx.nexcore.module.permissions;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PermissionSecurityService {
    private final Plugin plugin;
    private final PermissionService permissions;
    private final PermissionSettings settings;

    public PermissionSecurityService(Plugin plugin, PermissionService permissions, PermissionSettings settings) {
        this.plugin = Objects.requireNonNull(plugin);
        this.permissions = Objects.requireNonNull(permissions);
        this.settings = Objects.requireNonNull(settings);
    }

    /**
     * Actor and target snapshots load concurrently and are paired before the Bukkit check joins; a
     * null or blank groupId leaves only the user-to-user checks.
     */
    public CompletableFuture<Void> guardUserMutation(UUID actor, UUID target, String groupId) {
        return permissions.load(actor).thenCombine(permissions.load(target), UserPair::new)
            .thenCombine(bukkitOverride(actor), (pair, bypass) -> {
                // Bypass is tested first, so an override holder skips self-protection and
                // hierarchy entirely.
                if (bypass || override(pair.actor)) return null;
                if (settings.selfModificationProtection() && actor.equals(target)) {
                    throw new IllegalStateException("SECURITY:Self-modification is blocked.");
                }
                if (settings.enforceRoleHierarchy()) {
                    int aw = weight(pair.actor), tw = weight(pair.target);
                    // Equal weights are refused too: actor 50 against target 50 fails, as do two
                    // users with no groups, who share the same fallback weight.
                    if (tw >= aw) throw new IllegalStateException("SECURITY:Target role weight " + tw + " is not below actor weight " + aw + ".");
                    if (groupId != null && !groupId.isBlank()) {
                        // An unknown group fails with IllegalArgumentException, without the
                        // SECURITY prefix, and only when hierarchy enforcement is on.
                        PermissionModels.Group g = permissions.group(groupId).orElseThrow(() -> new IllegalArgumentException("Unknown group."));
                        if (g.weight() >= aw) throw new IllegalStateException("SECURITY:Cannot assign or modify a group at or above your role weight.");
                    }
                }
                return null;
            });
    }

    public CompletableFuture<Void> guardGroupMutation(UUID actor, String groupId, Integer proposedWeight, String parentId) {
        return permissions.load(actor).thenCombine(bukkitOverride(actor), (a, bypass) -> {
            if (bypass || override(a)) return null;
            int aw = weight(a);
            // Matches against the actor's resolved groups, not only direct assignments; the id
            // comparison is case-sensitive.
            if (settings.selfModificationProtection() && a.resolvedGroups().stream().anyMatch(g -> g.id().equals(groupId))) {
                throw new IllegalStateException("SECURITY:Editing a group you currently inherit is blocked.");
            }
            if (settings.enforceRoleHierarchy()) {
                // A missing group passes this check, so a new group can be created if its proposed
                // weight and parent stay below the actor.
                PermissionModels.Group current = permissions.group(groupId).orElse(null);
                if (current != null && current.weight() >= aw) throw new IllegalStateException("SECURITY:Cannot modify a group at or above your role weight.");
                if (proposedWeight != null && proposedWeight >= aw) throw new IllegalStateException("SECURITY:Cannot set a group weight at or above your own.");
                if (parentId != null && !parentId.isBlank()) {
                    PermissionModels.Group parent = permissions.group(parentId).orElseThrow(() -> new IllegalArgumentException("Unknown parent group."));
                    if (parent.weight() >= aw) throw new IllegalStateException("SECURITY:Cannot inherit a group at or above your role weight.");
                }
            }
            return null;
        });
    }

    public CompletableFuture<Void> guardTargetHierarchy(UUID actor, UUID target) {
        return permissions.load(actor).thenCombine(permissions.load(target), UserPair::new)
            .thenCombine(bukkitOverride(actor), (pair, bypass) -> {
                if (bypass || override(pair.actor)) return null;
                if (settings.enforceRoleHierarchy() && weight(pair.actor) <= weight(pair.target)) {
                    throw new IllegalStateException("SECURITY:Cannot administrate a player with an equal or higher role weight.");
                }
                return null;
            });
    }

    /**
     * Unlike the guards, this ignores both settings flags and passes only for override holders.
     */
    public CompletableFuture<Void> requireOverride(UUID actor) {
        return permissions.load(actor).thenCombine(bukkitOverride(actor), (a, bypass) -> {
            if (!bypass && !override(a)) {
                throw new IllegalStateException("SECURITY:This operation requires " + settings.overridePermission() + ".");
            }
            return null;
        });
    }

    // Users without any resolved group get a very low weight.
    public int weight(PermissionModels.UserSnapshot snapshot) {
        // Takes the highest weight among resolved groups; with none, the fallback
        // Integer.MIN_VALUE / 2 ranks below any group weight greater than that.
        return snapshot.resolvedGroups().stream().mapToInt(PermissionModels.Group::weight).max().orElse(Integer.MIN_VALUE / 2);
    }

    private boolean override(PermissionModels.UserSnapshot actor) {
        // Resolves the override node with a server context from the configured server id,
        // lowercased here because settings keep it as written.
        return permissions.resolve(actor, settings.overridePermission(), java.util.Map.of("server", settings.serverId().toLowerCase())).allowed();
    }

    private CompletableFuture<Boolean> bukkitOverride(UUID actor) {
        CompletableFuture<Boolean> out = new CompletableFuture<>();
        Runnable r = () -> { Player p = Bukkit.getPlayer(actor); out.complete(p != null && p.hasPermission(settings.overridePermission())); };
        // Player lookup and hasPermission run on the main thread, inline if already there,
        // otherwise as a scheduled task that completes the future later; offline players resolve
        // to false.
        if (Bukkit.isPrimaryThread()) r.run(); else Bukkit.getScheduler().runTask(plugin, r);
        return out;
    }
    private record UserPair(PermissionModels.UserSnapshot actor, PermissionModels.UserSnapshot target) {}
}
