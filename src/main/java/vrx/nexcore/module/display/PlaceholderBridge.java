/*
 * Expands %…% placeholders in a player's text in two passes: first through the NexCore
 * PlaceholderManager, then through PlaceholderAPI's setPlaceholders, found by reflection, if a '%'
 * is still left. Results are cached by player UUID and exact text until a time limit passes, and a
 * zero limit turns caching off. The reflective lookup runs once and is remembered. A failed
 * PlaceholderAPI call drops the method so later calls skip that pass. reload resets the time
 * limit, empties the cache and forgets the lookup.
 */
package vrx.nexcore.module.display;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.placeholder.PlaceholderManager;

/** Resolves NexCore placeholders, then PlaceholderAPI ones when that plug-in is loaded; results are cached per player and text. */
public final class PlaceholderBridge {
    /**
     * Cache size at which apply sweeps out expired entries before adding one; live entries stay,
     * so the map can still grow past this size.
     */
    private static final int PURGE_SIZE = 2_048;

    private final Plugin plugin;
    private final PlaceholderManager placeholders;
    private final Map<Key, Value> cache = new ConcurrentHashMap<>();
    private volatile long ttlMillis;
    private volatile boolean papiChecked;
    private volatile Method papi;

    public PlaceholderBridge(Plugin plugin, PlaceholderManager placeholders, Duration ttl) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.placeholders = Objects.requireNonNull(placeholders, "placeholders");
        reload(ttl);
    }

    public String apply(Player player, String text) {
        // Text with no '%' can hold no placeholder, so it is returned unchanged, as is a null
        // player or null text.
        if (player == null || text == null || text.indexOf('%') < 0) return text;
        long now = System.currentTimeMillis();
        Key key = new Key(player.getUniqueId(), text);
        // With ttlMillis at zero the cache is neither read here nor written below.
        Value cached = ttlMillis > 0L ? cache.get(key) : null;
        if (cached != null && cached.until() > now) return cached.text();
        String result = placeholders.apply(player, text);
        Method method = papiMethod();
        // PlaceholderAPI works on NexCore's output, and only when a '%' survived the first pass.
        if (method != null && result.indexOf('%') >= 0) {
            try {
                result = String.valueOf(method.invoke(null, player, result));
            } catch (ReflectiveOperationException | RuntimeException exception) {
                // papiChecked stays true, so papiMethod keeps returning null until reload resets
                // both fields.
                papi = null;
                plugin.getLogger().warning("PlaceholderAPI failed (" + exception + "); its placeholders stay unresolved until the next reload.");
            }
        }
        if (ttlMillis > 0L) {
            // Example: once 2,048 entries are held, every entry whose until is at or before now is
            // removed in this one pass.
            if (cache.size() >= PURGE_SIZE) cache.values().removeIf(value -> value.until() <= now);
            cache.put(key, new Value(result, now + ttlMillis));
        }
        return result;
    }

    public void invalidate(UUID uuid) {
        cache.keySet().removeIf(key -> key.uuid().equals(uuid));
    }

    public void clear() {
        cache.clear();
    }

    public void reload(Duration ttl) {
        // A null or negative duration becomes 0, which disables caching.
        ttlMillis = Math.max(0L, ttl == null ? 0L : ttl.toMillis());
        cache.clear();
        papiChecked = false;
        papi = null;
    }

    private Method papiMethod() {
        if (papiChecked) return papi;
        Method found = null;
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                // Passing false loads the class without running its static initialiser; the
                // plugin's own class loader is used to find it.
                Class<?> type = Class.forName("me.clip.placeholderapi.PlaceholderAPI", false, plugin.getClass().getClassLoader());
                found = type.getMethod("setPlaceholders", Player.class, String.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                found = null;
            }
        }
        papi = found;
        papiChecked = true;
        return found;
    }

    private record Key(UUID uuid, String text) {
    }

    private record Value(String text, long until) {
    }
}
