/*
 * Reads a player's primary group, prefix and suffix from LuckPerms through reflection. onEnable
 * fetches the API singleton from LuckPermsProvider and caches its getUserManager method. resolve
 * then walks from the user manager to the user, its cached data and its metadata, calling public
 * methods by name. It returns Meta.EMPTY whenever the user cannot be reached.
 */
package vrx.nexcore.hook.adapter;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.hook.AbstractHookAdapter;
import vrx.nexcore.service.DebugManager;

public final class LuckPermsHook extends AbstractHookAdapter {
    private Object api;
    private Method getUserManager;

    public LuckPermsHook(JavaPlugin owner, DebugManager debug) {
        super(owner, debug, "LuckPerms");
    }

    @Override
    protected boolean onEnable(Plugin plugin) throws ReflectiveOperationException {
        // The class is loaded through the LuckPerms class loader without being initialized.
        Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider", false, plugin.getClass().getClassLoader());
        api = provider.getMethod("get").invoke(null);
        getUserManager = api.getClass().getMethod("getUserManager");
        return api != null;
    }

    @Override
    protected void onDisable() {
        api = null;
        getUserManager = null;
    }

    /**
     * Any reflective or runtime failure along the chain gives Meta.EMPTY rather than a partial
     * result.
     */
    public Meta resolve(OfflinePlayer player) {
        if (!isAvailable() || player == null || api == null) return Meta.EMPTY;
        try {
            Object userManager = getUserManager.invoke(api);
            Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, player.getUniqueId());
            // When there is no user object for this UUID, the result is Meta.EMPTY.
            if (user == null) return Meta.EMPTY;
            String group = string(invoke(user, "getPrimaryGroup"));
            Object cached = invoke(user, "getCachedData");
            // Missing cached data or metadata still keeps the group, with an empty prefix and
            // suffix. For example, group "Admin" with no metadata gives Meta("admin", "", "").
            Object meta = cached == null ? null : invoke(cached, "getMetaData");
            String prefix = meta == null ? "" : string(invoke(meta, "getPrefix"));
            String suffix = meta == null ? "" : string(invoke(meta, "getSuffix"));
            return new Meta(group.toLowerCase(Locale.ROOT), prefix, suffix);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Meta.EMPTY;
        }
    }

    /**
     * Resolves a public no-argument method on the target's runtime class and calls it.
     */
    private Object invoke(Object target, String method) throws ReflectiveOperationException {
        return target.getClass().getMethod(method).invoke(target);
    }

    /**
     * Null becomes ""; any other value becomes its String.valueOf text.
     */
    private String string(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * resolve never puts null into these fields, and EMPTY holds three empty strings.
     */
    public record Meta(String group, String prefix, String suffix) {
        public static final Meta EMPTY = new Meta("", "", "");
    }
}
