// Stand-in for the Bukkit API type org.bukkit.permissions.PermissionAttachment.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

/** Permissions a plug-in sets on one permissible; changes apply at once. */
public class PermissionAttachment {
    private final Plugin plugin;
    private final Permissible permissible;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Plugin plugin, Permissible permissible) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.permissible = Objects.requireNonNull(permissible, "permissible");
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /** A copy of the permissions set, node (lower case) → value. */
    public synchronized Map<String, Boolean> getPermissions() {
        return new LinkedHashMap<>(permissions);
    }

    public void setPermission(String name, boolean value) {
        synchronized (this) {
            permissions.put(name.toLowerCase(Locale.ROOT), value);
        }
        permissible.recalculatePermissions();
    }

    /** Detaches this attachment from its permissible. */
    public boolean remove() {
        permissible.removeAttachment(this);
        return true;
    }
}
