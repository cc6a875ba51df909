/*
 * Checks whether linking a group to a new parent would close a loop in the group-to-parents map,
 * by searching upward from that proposed parent.
 */
package vrx.nexcore.module.permissions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PermissionGraphUtil {
    private PermissionGraphUtil() {
    }

    static boolean wouldCreateCycle(Map<String, List<String>> parents, String group, String parent) {
        if (group == null || parent == null || group.equals(parent)) {
            return true;
        }
        // Example: B lists A as parent; making A's parent B searches from B, reaches A, and so
        // returns true.
        return reaches(parents, parent, group, new HashSet<>());
    }

    private static boolean reaches(
        Map<String, List<String>> parents,
        String from,
        String target,
        Set<String> seen
    ) {
        if (from.equals(target)) {
            return true;
        }
        // The seen set ends the search on existing loops or shared ancestors.
        if (!seen.add(from)) {
            return false;
        }
        for (String next : parents.getOrDefault(from, List.of())) {
            if (reaches(parents, next, target, seen)) {
                return true;
            }
        }
        return false;
    }
}
