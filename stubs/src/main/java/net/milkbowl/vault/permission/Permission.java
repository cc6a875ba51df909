// Stand-in for the Vault API type net.milkbowl.vault.permission.Permission (only the members NexCore uses).
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public abstract class Permission {
    protected Plugin plugin = null;

    public abstract String getName();

    public abstract boolean isEnabled();

    public abstract boolean hasSuperPermsCompat();

    public abstract boolean hasGroupSupport();

    public abstract String[] getGroups();

    public abstract boolean playerHas(String world, String player, String permission);

    public boolean playerHas(String world, OfflinePlayer player, String permission) {
        return playerHas(world, player.getName(), permission);
    }

    public abstract boolean playerAdd(String world, String player, String permission);

    public boolean playerAdd(String world, OfflinePlayer player, String permission) {
        return playerAdd(world, player.getName(), permission);
    }

    public abstract boolean playerRemove(String world, String player, String permission);

    public boolean playerRemove(String world, OfflinePlayer player, String permission) {
        return playerRemove(world, player.getName(), permission);
    }

    public abstract boolean playerInGroup(String world, String player, String group);

    public boolean playerInGroup(String world, OfflinePlayer player, String group) {
        return playerInGroup(world, player.getName(), group);
    }

    public abstract boolean playerAddGroup(String world, String player, String group);

    public boolean playerAddGroup(String world, OfflinePlayer player, String group) {
        return playerAddGroup(world, player.getName(), group);
    }

    public abstract boolean playerRemoveGroup(String world, String player, String group);

    public boolean playerRemoveGroup(String world, OfflinePlayer player, String group) {
        return playerRemoveGroup(world, player.getName(), group);
    }

    public abstract String[] getPlayerGroups(String world, String player);

    public String[] getPlayerGroups(String world, OfflinePlayer player) {
        return getPlayerGroups(world, player.getName());
    }

    public abstract String getPrimaryGroup(String world, String player);

    public String getPrimaryGroup(String world, OfflinePlayer player) {
        return getPrimaryGroup(world, player.getName());
    }

    public abstract boolean groupHas(String world, String group, String permission);

    public abstract boolean groupAdd(String world, String group, String permission);

    public abstract boolean groupRemove(String world, String group, String permission);
}
