/*
 * Holds the ProtocolLib protocol manager, which is fetched once through the static
 * ProtocolLibrary.getProtocolManager during setup and cleared on teardown.
 */
package vrx.nexcore.hook.adapter;

import java.lang.reflect.Method;
import java.util.Optional;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.hook.AbstractHookAdapter;
import vrx.nexcore.service.DebugManager;

public final class ProtocolLibHook extends AbstractHookAdapter {
    private Object protocolManager;

    public ProtocolLibHook(JavaPlugin owner, DebugManager debug) {
        super(owner, debug, "ProtocolLib");
    }

    @Override
    protected boolean onEnable(Plugin plugin) throws ReflectiveOperationException {
        Class<?> library = Class.forName("com.comphenix.protocol.ProtocolLibrary", false, plugin.getClass().getClassLoader());
        Method getProtocolManager = library.getMethod("getProtocolManager");
        protocolManager = getProtocolManager.invoke(null);
        // A null manager leaves the hook unavailable.
        return protocolManager != null;
    }

    @Override
    protected void onDisable() {
        protocolManager = null;
    }

    /**
     * Typed as Object, so callers cast it to the ProtocolLib type themselves. Returns empty
     * whenever the hook is unavailable.
     */
    public Optional<Object> protocolManager() {
        return isAvailable() ? Optional.ofNullable(protocolManager) : Optional.empty();
    }
}
