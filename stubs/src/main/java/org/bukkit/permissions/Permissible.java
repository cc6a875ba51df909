// Stand-in for the Bukkit API type org.bukkit.permissions.Permissible (only the members NexCore and the stand-in server use).
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

/** Something that holds permissions: op status, defaults and attachments. */
public interface Permissible {
    boolean isOp();

    void setOp(boolean value);

    boolean hasPermission(String name);

    PermissionAttachment addAttachment(Plugin plugin);

    void removeAttachment(PermissionAttachment attachment);

    void recalculatePermissions();
}
