package vrx.nexcore.permission;

import java.util.Objects;

import org.bukkit.permissions.Permissible;

/**
 * Helpers that centralize permission-name aliasing for NexCore modules.
 *
 * A canonical permission is checked first; legacy aliases are accepted as a fallback.
 */
public final class PermissionSupport {
    private PermissionSupport() {}

    public static boolean has(Permissible permissible, String canonical, String... legacyAliases) {
        Objects.requireNonNull(permissible, "permissible");
        Objects.requireNonNull(canonical, "canonical");
        if (permissible.hasPermission(canonical)) return true;
        if (legacyAliases == null) return false;
        for (String alias : legacyAliases) {
            if (alias != null && !alias.isBlank() && permissible.hasPermission(alias)) return true;
        }
        return false;
    }
}
