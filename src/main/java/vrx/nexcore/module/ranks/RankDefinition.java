/*
 * Holds one configured rank; its constructor trims id and permission, maps null id, permission,
 * prefix and suffix to empty strings, and uses the id for a blank display name.
 */
package vrx.nexcore.module.ranks;

public record RankDefinition(String id, String displayName, int priority,
                             String permission, String prefix, String suffix) {
    public RankDefinition {
        id = sanitize(id); displayName = displayName == null || displayName.isBlank() ? id : displayName;
        permission = sanitize(permission); prefix = prefix == null ? "" : prefix; suffix = suffix == null ? "" : suffix;
    }
    public boolean hasPermission() { return !permission.isBlank(); }
    private static String sanitize(String v) { return v == null ? "" : v.trim(); }
}
