/*
 * Answers whether a player is in a named group. Vault's Permission class is looked up by
 * reflection once, on first use, and its playerInGroup method is cached. The registered provider
 * is fetched from the services manager on each call, so a provider registered later is still
 * found. Without Vault, without a provider, or when the call fails, the check uses the
 * group.<name> permission.
 */
package vrx.nexcore.module.display;

import java.lang.reflect.Method;
import java.util.Objects;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Tells whether a player is in a group: through Vault's permission provider when one is registered, else the group.<name> permission. */
public final class GroupResolver {
    private final Plugin plugin;
    private volatile boolean checked;
    private volatile Class<?> permissionType;
    private volatile Method playerInGroup;

    public GroupResolver(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public boolean matches(Player player, String group) {
        if (player == null || group == null || group.isBlank()) return false;
        Object provider = vaultProvider();
        if (provider != null) {
            try {
                // The provider is asked about the player's current world, and only a Boolean TRUE
                // result counts as membership.
                return Boolean.TRUE.equals(playerInGroup.invoke(provider, player.getWorld().getName(), player, group));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // A failing provider falls back to the permission below.
            }
        }
        return player.hasPermission("group." + group);
    }

    private Object vaultProvider() {
        if (!checked) {
            try {
                // The class is loaded through the plugin's class loader without running its static
                // initializers.
                Class<?> type = Class.forName("net.milkbowl.vault.permission.Permission", false, plugin.getClass().getClassLoader());
                playerInGroup = type.getMethod("playerInGroup", String.class, OfflinePlayer.class, String.class);
                permissionType = type;
            } catch (ReflectiveOperationException | LinkageError ignored) {
                permissionType = null;
            }
            checked = true;
        }
        if (permissionType == null) return null;
        // Fetched on each call instead of cached, so a provider that is registered or replaced
        // later is used.
        RegisteredServiceProvider<?> registration = plugin.getServer().getServicesManager().getRegistration(permissionType);
        return registration == null ? null : registration.getProvider();
    }
}
