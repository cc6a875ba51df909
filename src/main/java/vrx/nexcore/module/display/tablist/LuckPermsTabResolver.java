/*
 * Reads a player's primary group, prefix and suffix from LuckPerms entirely through reflection, so
 * no compile-time link to its API is needed. The first call to available() looks up the LuckPerms
 * provider and caches the API object and its getUserManager method, and later calls reuse that
 * outcome. resolve() then walks from the user manager to the user and then to the cached meta
 * data. It returns Meta.EMPTY whenever a step yields null or any reflective call fails.
 */
package vrx.nexcore.module.display.tablist;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class LuckPermsTabResolver {
    private final Plugin plugin;
    /**
     * Set before the lookup is attempted, so an absent or broken LuckPerms is not probed again;
     * later calls only report whether api was obtained.
     */
    private volatile boolean checked;
    private volatile Object api;
    private volatile Method getUserManager;

    public LuckPermsTabResolver(Plugin plugin) {
        this.plugin = plugin;
    }

    public Meta resolve(Player player) {
        if (player == null || !available()) return Meta.EMPTY;
        try {
            // The user manager is fetched on every call, but getUser is looked up by name on the
            // manager's runtime class each time.
            Object manager = getUserManager.invoke(api);
            Method getUser = manager.getClass().getMethod("getUser", UUID.class);
            Object user = getUser.invoke(manager, player.getUniqueId());
            // A null user, for example one LuckPerms has not loaded, gives the empty result rather
            // than partial data.
            if (user == null) return Meta.EMPTY;
            String group = string(invoke(user, "getPrimaryGroup"));
            Object cached = invoke(user, "getCachedData");
            Object meta = cached == null ? null : invoke(cached, "getMetaData");
            String prefix = meta == null ? "" : string(invoke(meta, "getPrefix"));
            String suffix = meta == null ? "" : string(invoke(meta, "getSuffix"));
            // string() turns null into "", so a missing primary group on the user also falls
            // through to the meta data's own primary group.
            if (group.isBlank() && meta != null) group = string(invoke(meta, "getPrimaryGroup"));
            // Only the group is lowercased, using Locale.ROOT so matching elsewhere does not
            // depend on the server locale; prefix and suffix keep their case and colour codes.
            return new Meta(group.toLowerCase(Locale.ROOT), prefix, suffix);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Meta.EMPTY;
        }
    }

    private boolean available() {
        if (checked) return api != null;
        checked = true;
        if (plugin.getServer().getPluginManager().getPlugin("LuckPerms") == null) return false;
        try {
            // Passing false loads the provider class without initialising it, through the plugin's
            // own class loader.
            Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider", false, plugin.getClass().getClassLoader());
            api = provider.getMethod("get").invoke(null);
            getUserManager = api.getClass().getMethod("getUserManager");
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().warning("LuckPerms was detected but its API could not be loaded. Tablist will use permission fallbacks.");
            api = null;
            return false;
        }
    }

    private Object invoke(Object target, String method) throws ReflectiveOperationException {
        // Only public no-argument methods are found; a missing one throws NoSuchMethodException,
        // which resolve() turns into Meta.EMPTY.
        return target.getClass().getMethod(method).invoke(target);
    }

    private String string(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * EMPTY holds blank strings rather than nulls, so callers can test group().isBlank() directly.
     */
    public record Meta(String group, String prefix, String suffix) {
        public static final Meta EMPTY = new Meta("", "", "");
    }
}
