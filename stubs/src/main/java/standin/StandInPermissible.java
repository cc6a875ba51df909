// Stand-in server: the permission logic of a player or the console, like Bukkit's PermissibleBase.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/**
 * Effective permissions: registered defaults that apply to the op state (with their children), then every attachment
 * in order, later ones overriding; a node nobody set is granted by its registered default, or to operators only.
 */
final class StandInPermissible {
    private final StandInServer server;
    private final Permissible owner;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> effective = new ConcurrentHashMap<>();
    private volatile boolean op;
    private volatile int version = -1;

    StandInPermissible(StandInServer server, Permissible owner, boolean op) {
        this.server = server;
        this.owner = owner;
        this.op = op;
        recalculate();
    }

    boolean isOp() {
        return op;
    }

    void setOp(boolean value) {
        op = value;
        recalculate();
    }

    boolean has(String name) {
        if (version != server.pluginManager().permissionsVersion()) {
            recalculate();
        }
        String node = name.toLowerCase(Locale.ROOT);
        Boolean value = effective.get(node);
        if (value != null) {
            return value;
        }
        Permission registered = server.pluginManager().permission(node);
        return registered == null ? op : registered.getDefault().getValue(op);
    }

    /**
     * A null plugin fails here with a NullPointerException, whereas Bukkit's PermissibleBase
     * rejects it with an IllegalArgumentException.
     */
    PermissionAttachment addAttachment(Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalArgumentException("Plugin " + plugin.getName() + " is disabled");
        }
        PermissionAttachment attachment = new PermissionAttachment(plugin, owner);
        attachments.add(attachment);
        recalculate();
        return attachment;
    }

    void removeAttachment(PermissionAttachment attachment) {
        // Unlike Bukkit's PermissibleBase, this never runs the attachment's removal callback after
        // taking it out.
        if (!attachments.remove(attachment)) {
            throw new IllegalArgumentException("Given attachment is not part of Permissible object " + owner);
        }
        recalculate();
    }

    void clearAttachments() {
        attachments.clear();
        recalculate();
    }

    synchronized void recalculate() {
        version = server.pluginManager().permissionsVersion();
        Map<String, Boolean> computed = new HashMap<>();
        for (Permission permission : server.pluginManager().defaultPermissions(op)) {
            put(computed, permission.getName(), true, 0);
        }
        for (PermissionAttachment attachment : attachments) {
            attachment.getPermissions().forEach((node, value) -> put(computed, node, value, 0));
        }
        effective.clear();
        effective.putAll(computed);
    }

    private void put(Map<String, Boolean> computed, String name, boolean value, int depth) {
        String node = name.toLowerCase(Locale.ROOT);
        computed.put(node, value);
        Permission registered = server.pluginManager().permission(node);
        if (registered == null || depth > 16) {
            return;
        }
        registered.getChildren().forEach((child, childValue) -> put(computed, child, childValue == value, depth + 1));
    }
}
