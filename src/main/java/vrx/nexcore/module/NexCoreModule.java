/*
 * Base class for a module with a one-time load step and a repeatable enable and disable cycle. Two
 * flags guard these steps, so repeated calls do nothing. Subclasses supply onEnable and may supply
 * onLoad, onDisable and onReload. Listeners and tasks registered through registerListener and
 * trackTask are recorded and torn down on disable or after a failed enable.
 */
package vrx.nexcore.module;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public abstract class NexCoreModule {

    private final Plugin plugin;
    private final String id;
    private final String displayName;
    private final List<Listener> registeredListeners = new ArrayList<>();
    private final List<BukkitTask> registeredTasks = new ArrayList<>();
    private boolean loaded;
    private boolean enabled;

    protected NexCoreModule(Plugin plugin, String id, String displayName) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.id = requireIdentifier(id);
        this.displayName = Objects.requireNonNull(displayName, "displayName");
    }

    public final String getId() {
        return id;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public ModuleDependencySpec dependencies() {
        return ModuleDependencySpec.none();
    }

    /**
     * loaded is set only after onLoad returns, so an onLoad that throws leaves it false and the
     * next call runs onLoad again.
     */
    public final void load() throws Exception {
        if (loaded) {
            return;
        }
        onLoad();
        loaded = true;
    }

    /**
     * A failure in the implicit load propagates before the try block is reached, so no cleanup
     * runs for it.
     */
    public final void enable() throws Exception {
        if (enabled) {
            return;
        }
        if (!loaded) {
            load();
        }
        // If onEnable fails, onDisable still runs as cleanup and its own failure is attached as
        // suppressed. Tracked resources are always released, and the original exception is
        // rethrown with enabled left false.
        try {
            onEnable();
            enabled = true;
        } catch (Exception exception) {
            try {
                onDisable();
            } catch (Exception cleanupFailure) {
                exception.addSuppressed(cleanupFailure);
            } finally {
                cleanupTrackedResources();
            }
            throw exception;
        }
    }

    public final void disable() throws Exception {
        if (!enabled) {
            return;
        }
        // Resources are released and enabled is cleared even when onDisable throws; the failure is
        // rethrown afterwards.
        Exception failure = null;
        try {
            onDisable();
        } catch (Exception exception) {
            failure = exception;
        } finally {
            cleanupTrackedResources();
            enabled = false;
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Does nothing for a module that is not enabled.
     */
    public final void reload() throws Exception {
        if (!enabled) {
            return;
        }
        onReload();
    }

    public boolean supportsRuntimeDisable() {
        return true;
    }

    protected void onLoad() throws Exception {
    }

    protected abstract void onEnable() throws Exception;

    protected void onDisable() throws Exception {
    }

    protected void onReload() throws Exception {
    }

    /**
     * Registration is allowed once the module is loaded, including during onEnable while enabled
     * is not yet true. Only an unloaded module makes this throw.
     */
    protected final <T extends Listener> T registerListener(T listener) {
        Objects.requireNonNull(listener, "listener");
        ensureEnabledLifecycle("listeners");
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        registeredListeners.add(listener);
        return listener;
    }

    protected final BukkitTask trackTask(BukkitTask task) {
        Objects.requireNonNull(task, "task");
        ensureEnabledLifecycle("tasks");
        registeredTasks.add(task);
        return task;
    }

    protected final Plugin getPlugin() {
        return plugin;
    }

    private void cleanupTrackedResources() {
        // Iterates over copies of the lists, so changes to them during cancel or unregister do not
        // affect the loop. Tasks that are already cancelled are skipped.
        for (BukkitTask task : List.copyOf(registeredTasks)) {
            if (!task.isCancelled()) {
                task.cancel();
            }
        }
        registeredTasks.clear();

        for (Listener listener : List.copyOf(registeredListeners)) {
            HandlerList.unregisterAll(listener);
        }
        registeredListeners.clear();
    }

    private void ensureEnabledLifecycle(String resourceType) {
        if (enabled) {
            return;
        }
        if (!loaded) {
            throw new IllegalStateException(
                    "Module '" + id + "' must be loaded before registering " + resourceType + "."
            );
        }
    }

    /**
     * Trims and lowercases the id, then requires a letter or digit followed by letters, digits or
     * hyphens. For example, " Player-Management " becomes player-management, while "-x" or
     * "my_mod" throw IllegalArgumentException.
     */
    private static String requireIdentifier(String id) {
        Objects.requireNonNull(id, "id");
        String value = id.trim().toLowerCase(Locale.ROOT);
        if (!value.matches("[a-z0-9][a-z0-9-]*")) {
            throw new IllegalArgumentException("Invalid module id: " + id);
        }
        return value;
    }
}
