/*
 * Plain immutable records used across the permissions module for groups, permission nodes,
 * user-to-group assignments, member listings, counts, discovered plugin permissions, and the
 * outcome of a permission check with the sources behind it.
 */
package vrx.nexcore.module.permissions;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds nested records only; the private constructor keeps the class from being instantiated.
 */
public final class PermissionModels {
    private PermissionModels() {
    }

    public record Group(
        String id,
        String displayName,
        String description,
        String prefix,
        String suffix,
        String color,
        int weight,
        int priority,
        boolean defaultGroup,
        long revision
    ) {
    }

    /**
     * expiresAt is a boxed Long and may be null, while revision is a primitive that always holds a
     * value; UserGroup follows the same split.
     */
    public record Node(
        long id,
        String owner,
        String permission,
        PermissionState state,
        String contexts,
        Long expiresAt,
        long revision
    ) {
    }

    public record UserGroup(
        long id,
        UUID userUuid,
        String groupId,
        boolean primary,
        Long expiresAt,
        long revision
    ) {
    }

    public record GroupMember(
        UUID uuid,
        String name,
        String sourceGroup,
        boolean primary,
        boolean inherited,
        Long expiresAt
    ) {
    }

    public record PermissionStats(
        long groupCount,
        long permissionNodeCount,
        long directAssignmentCount,
        long temporaryAssignmentCount,
        long playerCount
    ) {
    }

    public record Source(
        String kind,
        String owner,
        String permission,
        PermissionState state,
        String contexts,
        int depth,
        int weight,
        int priority,
        int specificity
    ) {
    }

    /**
     * allowed() is true only when state is ALLOW; every other state gives false.
     */
    public record Decision(PermissionState state, List<Source> sources) {
        public boolean allowed() {
            return this.state == PermissionState.ALLOW;
        }
    }

    /**
     * parents has the same group-to-parent-list shape that PermissionGraphUtil.wouldCreateCycle
     * walks.
     */
    public record UserSnapshot(
        UUID uuid,
        List<UserGroup> groups,
        List<Node> directNodes,
        List<Group> resolvedGroups,
        Map<String, List<String>> parents,
        long loadedAt
    ) {
    }

    public record DiscoveredPermission(
        String plugin,
        String node,
        String description,
        String defaultValue,
        List<String> children
    ) {
    }
}
