/*
 * Sends text through DiscordSRV by calling a two-argument send method that it finds by name on the
 * plugin object itself. onEnable only keeps the plugin instance, and onDisable drops it.
 */
package vrx.nexcore.hook.adapter;

import java.lang.reflect.Method;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.hook.AbstractHookAdapter;
import vrx.nexcore.service.DebugManager;

public final class DiscordSrvHook extends AbstractHookAdapter {
    private Object api;

    public DiscordSrvHook(JavaPlugin owner, DebugManager debug) {
        super(owner, debug, "DiscordSRV");
    }

    @Override
    protected boolean onEnable(Plugin plugin) {
        api = plugin;
        return true;
    }

    @Override
    protected void onDisable() {
        api = null;
    }

    /**
     * Returns false when the hook is unavailable, the message is null, or no attempt succeeds. The
     * channel is passed through as given, null included.
     */
    public boolean sendToGameChannel(String channel, String message) {
        if (!isAvailable() || api == null || message == null) return false;
        // Tries the known two-argument send methods on the plugin object by name.
        for (String methodName : new String[] { "sendMessageToDiscord", "sendMessage" }) {
            try {
                // The first public method with this name and two parameters is invoked. If it
                // throws, the catch skips any other methods with that name and the loop moves on
                // to the next name.
                for (Method method : api.getClass().getMethods()) {
                    if (method.getName().equals(methodName) && method.getParameterCount() == 2) {
                        method.invoke(api, channel, message);
                        return true;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return false;
    }
}
