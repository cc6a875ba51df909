/*
 * Expands menu text for a player in three stages: brace tokens such as {player} and {page} are
 * substituted, then the PlaceholderManager expands its own placeholders, then PlaceholderAPI's
 * setPlaceholders runs through reflection when that plugin is installed. PlaceholderAPI results
 * are cached per player and input text until a TTL expires, and reload resets both the TTL and the
 * PlaceholderAPI lookup.
 */
package vrx.nexcore.module.menu;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.placeholder.PlaceholderManager;

public final class MenuPlaceholderResolver {

    private final Plugin plugin;
    private final PlaceholderManager nexCore;
    private final Map<Key, Value> cache = new ConcurrentHashMap<>();
    /**
     * Zero disables caching; a negative TTL is clamped to zero.
     */
    private volatile long cacheMillis;
    /**
     * Makes the PlaceholderAPI lookup run once per reload, so a missing plugin leaves papi null
     * without repeated checks.
     */
    private volatile boolean papiChecked;
    private volatile Method papi;

    public MenuPlaceholderResolver(Plugin plugin, PlaceholderManager nexCore, Duration ttl) {
        this.plugin = plugin;
        this.nexCore = nexCore;
        reload(ttl);
    }

    public void reload(Duration ttl) {
        cacheMillis = Math.max(0L, ttl.toMillis());
        cache.clear();
        papiChecked = false;
        papi = null;
    }

    public void clear() {
        cache.clear();
    }

    public void invalidate(UUID uuid) {
        cache.keySet().removeIf(k -> k.uuid.equals(uuid));
    }

    /**
     * A null text is treated as empty. The cache key uses the text after PlaceholderManager
     * expansion, so different pages get separate entries.
     */
    public String apply(Player player, String text, String serverId, int page, int pages) {
        String input = text == null ? "" : text;
        input = input.replace("{player}", player.getName())
                .replace("{world}", player.getWorld().getName())
                .replace("{server}", serverId)
                .replace("{page}", String.valueOf(page))
                .replace("{pages}", String.valueOf(pages));
        String raw = nexCore.apply(player, input);
        Method method = papiMethod();
        if (method == null) {
            return raw;
        }
        long now = System.currentTimeMillis();
        Key key = new Key(player.getUniqueId(), raw);
        if (cacheMillis > 0L) {
            Value cached = cache.get(key);
            // An entry stays valid while until is greater than now: with a 5000 ms TTL stored at
            // time 1000, it is served up to time 5999.
            if (cached != null && cached.until > now) {
                return cached.text;
            }
        }
        try {
            String result = String.valueOf(method.invoke(null, player, raw));
            if (cacheMillis > 0L) {
                cache.put(key, new Value(result, now + cacheMillis));
            }
            return result;
        } catch (InvocationTargetException ex) {
            plugin.getLogger().log(Level.WARNING, "PlaceholderAPI failed to expand placeholders", ex.getCause());
            return raw;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            plugin.getLogger().log(Level.WARNING, "PlaceholderAPI support disabled", ex);
            // papiChecked stays true, so PlaceholderAPI remains off until the next reload.
            papi = null;
            return raw;
        }
    }

    private Method papiMethod() {
        if (papiChecked) {
            return papi;
        }
        papiChecked = true;
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return null;
        }
        try {
            // Passing false loads the class without running its static initializers.
            Class<?> type = Class.forName("me.clip.placeholderapi.PlaceholderAPI", false, plugin.getClass().getClassLoader());
            papi = type.getMethod("setPlaceholders", Player.class, String.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            papi = null;
        }
        return papi;
    }

    private record Key(UUID uuid, String input) {
    }

    private record Value(String text, long until) {
    }
}
