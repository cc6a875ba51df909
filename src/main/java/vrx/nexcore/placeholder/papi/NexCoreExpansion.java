package vrx.nexcore.placeholder.papi;

import java.util.Objects;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/** The %nexcore_<id>% expansion registered with PlaceholderAPI; loaded only when that plug-in is present. */
final class NexCoreExpansion extends PlaceholderExpansion {
    private final Plugin plugin;
    private final PlaceholderCacheService cache;

    NexCoreExpansion(Plugin plugin, PlaceholderCacheService cache) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.cache = Objects.requireNonNull(cache, "cache");
    }

    @Override
    public String getIdentifier() {
        return "nexcore";
    }

    @Override
    public String getAuthor() {
        return plugin.getName();
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        return cache.resolve(player, params);
    }
}
