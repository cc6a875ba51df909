// Stand-in server: PluginManager with the plug-ins, listener registration and event firing in priority order.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/** Plug-ins by name, registered permissions, and the listeners of HandlerList's global registry. */
final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private volatile int permissionsVersion;

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    /** Calls every matching handler in priority order; a handler's exception is logged and the rest still run. */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registered : HandlerList.global().getRegisteredListeners()) {
            try {
                registered.callEvent(event);
            } catch (InvocationTargetException exception) {
                Plugin plugin = registered.getPlugin();
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + plugin.getName() + " v" + plugin.getDescription().getVersion(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /** Registers the listener's @EventHandler methods (public ones, inherited included, and its own declared ones). */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, which is not an
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            HandlerList.global().register(new RegisteredListener(listener, method, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** Registers the plug-in's plugin.yml commands, enables it and fires PluginEnableEvent. */
    void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin javaPlugin)) {
            return;
        }
        server.registerCommands(plugin);
        plugin.getDescription().getPermissions().forEach(permission ->
                permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission));
        permissionsVersion++;
        server.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin);
        try {
            javaPlugin.setEnabled(true);
        } catch (Throwable throwable) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin + " (Is it up to date?)", throwable);
            disablePlugin(plugin);
            return;
        }
        if (plugin.isEnabled()) {
            callEvent(new PluginEnableEvent(plugin));
        }
    }

    /**
     * Disables the plug-in (onDisable), fires PluginDisableEvent, then drops its tasks, services, channels and listeners;
     * like Bukkit its commands stay and then fail with "plugin is disabled".
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin javaPlugin)) {
            return;
        }
        boolean wasEnabled = plugin.isEnabled();
        if (wasEnabled) {
            server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin);
            try {
                javaPlugin.setEnabled(false);
            } catch (Throwable throwable) {
                server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin + " (Is it up to date?)", throwable);
            }
            // The event fires after setEnabled(false) here, so onDisable has already run; Bukkit's
            // plugin loader fires PluginDisableEvent before calling it, while the plug-in still
            // counts as enabled.
            callEvent(new PluginDisableEvent(plugin));
        }
        // This cleanup runs even when the plug-in was not enabled; Bukkit's SimplePluginManager
        // does it only inside its isEnabled check.
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        server.getMessenger().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public Set<Permission> getPermissions() {
        return new LinkedHashSet<>(permissions.values());
    }

    /** Changes whenever permissions are registered, so permissibles know to recalculate. */
    int permissionsVersion() {
        return permissionsVersion;
    }

    Permission permission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    List<Permission> defaultPermissions(boolean op) {
        List<Permission> out = new ArrayList<>();
        for (Permission permission : permissions.values()) {
            if (permission.getDefault().getValue(op)) {
                out.add(permission);
            }
        }
        return out;
    }
}
