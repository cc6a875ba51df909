/*
 * Answers PlaceholderAPI requests under the "nexcore" identifier. Each request is tried first
 * against PlaceholderCacheService; when that returns null and the player is online,
 * PlaceholderManager's registrations answer instead.
 */
package vrx.nexcore.placeholder.papi;

import java.util.Objects;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.placeholder.PlaceholderManager;

/** The %nexcore_<id>% expansion registered with PlaceholderAPI; loaded only when that plug-in is present. */
final class NexCoreExpansion extends PlaceholderExpansion {
    private final Plugin plugin;
    private final PlaceholderCacheService cache;
    private final PlaceholderManager placeholders;

    NexCoreExpansion(Plugin plugin, PlaceholderCacheService cache, PlaceholderManager placeholders) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.cache = Objects.requireNonNull(cache, "cache");
        this.placeholders = Objects.requireNonNull(placeholders, "placeholders");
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
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // The cache is consulted even for offline players, whom the registrations below cannot
        // serve.
        String value = cache.resolve(player, params);
        // Ids the cache does not know (afk, afk_duration, ...) come from the modules' own registrations.
        Player online = value == null && player != null ? player.getPlayer() : null;
        // Offline or null players get the cache result as is, possibly null, which PlaceholderAPI
        // leaves unreplaced.
        return online == null ? value : placeholders.resolve(online, params);
    }
}
