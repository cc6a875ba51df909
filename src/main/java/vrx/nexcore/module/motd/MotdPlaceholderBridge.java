/*
 * Expands placeholders in MOTD text through PlaceholderAPI, calling its setPlaceholders method by
 * reflection so the plugin runs without it. The method is looked up once on first use and reused
 * until clear() resets the lookup. Each expanded result is cached per input text for 500 ms; on
 * any failure the input is returned unchanged.
 */
package vrx.nexcore.module.motd;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public final class MotdPlaceholderBridge {
    private final Plugin plugin;
    private volatile Method method;
    /**
     * True once a lookup has been attempted, whether or not it found the method.
     */
    private volatile boolean checked;
    private final Map<String, Cache> cache = new ConcurrentHashMap<>();

    public MotdPlaceholderBridge(Plugin plugin) { this.plugin = plugin; }

    public String apply(String text) {
        if (text == null || text.isEmpty()) return text;
        long now = System.currentTimeMillis();
        Cache cached = cache.get(text);
        // An entry stored at 1000 ms holds until 1500; at exactly 1500 it is expanded again.
        if (cached != null && cached.until > now) return cached.value;
        Method m = method();
        if (m == null) return text;
        try {
            // The target is static, so the receiver is null, and a null player expands without
            // player context.
            String value = String.valueOf(m.invoke(null, (OfflinePlayer) null, text));
            cache.put(text, new Cache(value, now + 500));
            return value;
        } catch (InvocationTargetException e) {
            plugin.getLogger().log(Level.WARNING, "PlaceholderAPI failed to expand placeholders", e.getCause());
            return text;
        } catch (Exception e) { method = null; return text; }
    }

    /**
     * Resetting checked makes the next apply redo the PlaceholderAPI lookup.
     */
    public void clear() { cache.clear(); checked = false; method = null; }

    private Method method() {
        if (checked) return method;
        checked = true;
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) return null;
        try {
            // Passing false loads the class without running its static initializers.
            Class<?> api = Class.forName("me.clip.placeholderapi.PlaceholderAPI", false, plugin.getClass().getClassLoader());
            method = api.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            plugin.getLogger().warning("PlaceholderAPI was detected but its server-context API could not be loaded; MOTD will use built-in placeholders only.");
        }
        return method;
    }

    /**
     * The until field is an absolute time in epoch milliseconds.
     */
    private record Cache(String value, long until) {}
}
