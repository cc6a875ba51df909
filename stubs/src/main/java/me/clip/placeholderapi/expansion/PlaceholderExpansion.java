// Stand-in for the PlaceholderAPI type me.clip.placeholderapi.expansion.PlaceholderExpansion (only the members NexCore uses).
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player == null ? null : player.getPlayer(), params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.unregisterExpansion(this);
    }

    public boolean isRegistered() {
        return PlaceholderAPI.isRegistered(getIdentifier());
    }
}
