/*
 * Works out a player's visible rank (id, display name, prefix, suffix) from two sources: NexCore
 * data, taken from the permission service or else from the ranks.yml definitions, and LuckPerms,
 * read by reflection. The resolve method merges the two according to the current settings. The
 * chat, tablist and nametag entry points return the empty result when that display is turned off.
 * Settings can be swapped at any time through reload, while the LuckPerms lookup is done once and
 * its outcome is kept in volatile fields.
 */
package vrx.nexcore.module.ranks;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.module.permissions.PermissionModels;
import vrx.nexcore.module.permissions.PermissionService;

/** Resolves display ranks from NexCore permissions or rank definitions, optionally preferring LuckPerms metadata. */
public final class RankService {

    private final Plugin plugin;

    /**
     * Volatile so that a settings swap from reload is seen by resolves on other threads without
     * locking.
     */
    private volatile RankSettings settings;
    /**
     * Set to true before the LuckPerms probe runs, so a missing or broken LuckPerms is not probed
     * again; luckPermsApi stays null in that case.
     */
    private volatile boolean luckPermsChecked;
    private volatile Object luckPermsApi;
    private volatile Method luckPermsGetUserManager;

    public RankService(Plugin plugin, RankSettings settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    /** Reload settings only; LuckPerms availability is decided once per session. */
    public void reload(RankSettings settings) { this.settings = settings; }

    /**
     * Chat always permits LuckPerms, while tablist and nametag let the caller decide.
     */
    public RankMeta resolveForChat(Player p) { return settings.chatEnabled() ? resolve(p, true) : RankMeta.EMPTY; }
    public RankMeta resolveForTablist(Player p, boolean allowLuckPerms) { return settings.tablistEnabled() ? resolve(p, allowLuckPerms) : RankMeta.EMPTY; }
    public RankMeta resolveForNametag(Player p, boolean allowLuckPerms) { return settings.nametagEnabled() ? resolve(p, allowLuckPerms) : RankMeta.EMPTY; }

    /** Resolve visual rank metadata for a player. */
    public RankMeta resolve(Player player, boolean allowLuckPerms) {
        if (player == null) return RankMeta.EMPTY;
        RankMeta nexcore = resolveNative(player);
        RankMeta luckPerms = allowLuckPerms && settings.luckPermsEnabled() ? resolveLuckPerms(player) : RankMeta.EMPTY;
        // Order of choice: a decorated LuckPerms result wins when preferred; otherwise a native
        // result with a decoration or any id; otherwise LuckPerms if it has either. Example:
        // native id vip with no prefix, LuckPerms with a prefix and prefer off, so vip is
        // returned.
        if (settings.preferLuckPerms() && luckPerms.hasDecoration()) return luckPerms;
        if (nexcore.hasDecoration() || !nexcore.id().isBlank()) return nexcore;
        return luckPerms.hasDecoration() || !luckPerms.id().isBlank() ? luckPerms : RankMeta.EMPTY;
    }

    private RankMeta resolveNative(Player player) {
        // The service is looked up on every call, so a registration made after this object was
        // built is still found; a primary group from it takes precedence over ranks.yml.
        PermissionService permissions = plugin.getServer().getServicesManager().load(PermissionService.class);
        if (permissions != null) {
            PermissionModels.Group group = permissions.primaryGroupMeta(player.getUniqueId());
            if (group != null) return new RankMeta(group.id(), group.displayName(), group.prefix(), group.suffix(), group.priority(), "nexcore-permissions");
        }
        RankDefinition fallback = null;
        // When the ranks come from RankSettings.load they are sorted by descending priority, so
        // the first permitted rank is the highest; the first rank without a permission is
        // remembered as the default.
        for (RankDefinition rank : settings.ranks()) {
            String permission = rank.permission() == null ? "" : rank.permission().trim();
            if (permission.isEmpty()) {
                if (fallback == null) fallback = rank;
            } else if (player.hasPermission(permission)) {
                return from(rank, "nexcore");
            }
        }
        // With no permission match, the permission-less rank serves as the default, else the
        // result is empty.
        return fallback == null ? RankMeta.EMPTY : from(fallback, "nexcore");
    }

    private RankMeta from(RankDefinition rank, String source) {
        return new RankMeta(rank.id(), rank.displayName(), rank.prefix(), rank.suffix(), rank.priority(), source);
    }

    private RankMeta resolveLuckPerms(Player player) {
        if (!luckPermsAvailable()) return RankMeta.EMPTY;
        try {
            // A null user from getUser yields the empty result, and resolve then falls back to
            // native data.
            Object manager = luckPermsGetUserManager.invoke(luckPermsApi);
            Object user = manager.getClass().getMethod("getUser", UUID.class).invoke(manager, player.getUniqueId());
            if (user == null) return RankMeta.EMPTY;
            // The lowercased primary group serves as both id and display name, with priority 0
            // because no weight is read here.
            String group = string(invoke(user, "getPrimaryGroup")).toLowerCase(Locale.ROOT);
            Object cached = invoke(user, "getCachedData");
            Object meta = cached == null ? null : invoke(cached, "getMetaData");
            String prefix = meta == null ? "" : string(invoke(meta, "getPrefix"));
            String suffix = meta == null ? "" : string(invoke(meta, "getSuffix"));
            return new RankMeta(group, group, prefix, suffix, 0, "luckperms");
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return RankMeta.EMPTY;
        }
    }

    private boolean luckPermsAvailable() {
        // Reload does not reset this flag, so the outcome of the first probe holds until a new
        // service is built.
        if (luckPermsChecked) return luckPermsApi != null;
        luckPermsChecked = true;
        if (plugin.getServer().getPluginManager().getPlugin("LuckPerms") == null) return false;
        try {
            // Loaded through the plugin's class loader without initialization; a missing class
            // throws ClassNotFoundException, which the catch below handles.
            Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider", false, plugin.getClass().getClassLoader());
            luckPermsApi = provider.getMethod("get").invoke(null);
            luckPermsGetUserManager = luckPermsApi.getClass().getMethod("getUserManager");
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().warning("LuckPerms was detected but rank metadata could not be loaded; NexCore rank permissions will be used instead.");
            luckPermsApi = null;
            return false;
        }
    }

    /**
     * Finds a public no-argument method by name on the target's runtime class.
     */
    private Object invoke(Object target, String method) throws ReflectiveOperationException {
        return target.getClass().getMethod(method).invoke(target);
    }

    private String string(Object value) { return value == null ? "" : String.valueOf(value); }

    /** Resolved rank metadata. */
    public record RankMeta(String id, String displayName, String prefix, String suffix, int priority, String source) {
        public static final RankMeta EMPTY = new RankMeta("", "", "", "", 0, "none");
        /**
         * Only a prefix or suffix counts as decoration; an id alone does not.
         */
        public boolean hasDecoration() { return !prefix.isBlank() || !suffix.isBlank(); }
    }
}
