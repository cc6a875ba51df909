/*
 * Returns true only when the predicate grants every node, stopping at the first refusal; an empty
 * collection gives true.
 */
package vrx.nexcore.permission;

import java.util.Collection;
import java.util.function.Predicate;

/** Combines permission checks over several nodes. */
public final class PermissionCalculator {
    private PermissionCalculator() {
    }

    public static boolean allGranted(Collection<String> permissions, Predicate<String> granted) {
        for (String permission : permissions) {
            if (!granted.test(permission)) {
                return false;
            }
        }
        return true;
    }
}
