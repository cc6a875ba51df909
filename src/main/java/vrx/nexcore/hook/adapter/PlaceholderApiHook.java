/*
 * Expands PlaceholderAPI placeholders in text by calling the static setPlaceholders(OfflinePlayer,
 * String), which it looks up by reflection during setup and drops on teardown.
 */
package vrx.nexcore.hook.adapter;

import java.lang.reflect.Method;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.hook.AbstractHookAdapter;
import vrx.nexcore.service.DebugManager;

public final class PlaceholderApiHook extends AbstractHookAdapter {
    private Method setPlaceholders;

    public PlaceholderApiHook(JavaPlugin owner, DebugManager debug) {
        super(owner, debug, "PlaceholderAPI");
    }

    @Override
    protected boolean onEnable(Plugin plugin) throws ReflectiveOperationException {
        Class<?> api = Class.forName("me.clip.placeholderapi.PlaceholderAPI", false, plugin.getClass().getClassLoader());
        setPlaceholders = api.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
        return true;
    }

    @Override
    protected void onDisable() {
        setPlaceholders = null;
    }

    /**
     * Never returns null. Null text gives "", an unavailable hook returns the text unchanged, a
     * null result gives "", and a failed call returns the original text. The player is passed
     * through as given, null included.
     */
    public String apply(OfflinePlayer player, String text) {
        if (!isAvailable() || setPlaceholders == null || text == null) return text == null ? "" : text;
        try {
            Object result = setPlaceholders.invoke(null, player, text);
            return result == null ? "" : String.valueOf(result);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return text;
        }
    }
}
