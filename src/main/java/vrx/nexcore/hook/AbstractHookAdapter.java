/*
 * Tracks one optional plugin by name and runs subclass setup and teardown as that plugin appears,
 * changes or goes away. refresh looks the plugin up on the server and first calls onDisable
 * through clear. It then stores the new instance and lets onEnable decide whether the hook is
 * ready, and shutdown tears down in the same way. isAvailable and plugin() report the hook only
 * while setup succeeded and the stored plugin is still enabled.
 */
package vrx.nexcore.hook;

import java.util.Optional;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.service.DebugManager;

public abstract class AbstractHookAdapter implements HookAdapter {
    protected final JavaPlugin owner;
    protected final DebugManager debug;

    private final String pluginName;
    /**
     * Written by refresh and shutdown; volatile makes each write visible to threads that call
     * isAvailable or plugin().
     */
    private volatile Plugin plugin;
    private volatile boolean ready;

    protected AbstractHookAdapter(JavaPlugin owner, DebugManager debug, String pluginName) {
        this.owner = owner;
        this.debug = debug;
        this.pluginName = pluginName;
    }

    @Override
    public final String pluginName() {
        return pluginName;
    }

    @Override
    public final boolean isAvailable() {
        return ready && plugin != null && plugin.isEnabled();
    }

    @Override
    public final Optional<Plugin> plugin() {
        return isAvailable() ? Optional.of(plugin) : Optional.empty();
    }

    @Override
    public final void refresh() {
        Plugin current = owner.getServer().getPluginManager().getPlugin(pluginName);
        if (current == null || !current.isEnabled()) {
            clear();
            this.plugin = null;
            this.ready = false;
            return;
        }
        // The same instance that is already set up needs no work. The same instance whose setup
        // failed is retried, because ready is still false.
        if (this.plugin == current && ready) return;

        // Subclass state from the previous instance is dropped before onEnable runs against the
        // new one.
        clear();
        this.plugin = current;
        try {
            this.ready = onEnable(current);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            this.ready = false;
            debug.debug("Optional hook " + pluginName + " could not initialize: "
                    + exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    @Override
    public final void shutdown() {
        clear();
        this.plugin = null;
        this.ready = false;
    }

    /**
     * By default any enabled plugin is accepted; subclasses return false or throw to keep the hook
     * unavailable.
     */
    protected boolean onEnable(Plugin plugin) throws ReflectiveOperationException {
        return true;
    }

    protected void onDisable() {
    }

    protected final Plugin rawPlugin() {
        return plugin;
    }

    /**
     * Runtime failures in teardown are swallowed so that refresh and shutdown still go on to reset
     * plugin and ready.
     */
    private void clear() {
        try {
            onDisable();
        } catch (RuntimeException ignored) {
        }
    }
}
