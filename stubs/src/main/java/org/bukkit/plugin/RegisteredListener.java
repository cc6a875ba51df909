// Stand-in for the Bukkit API type org.bukkit.plugin.RegisteredListener.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** One @EventHandler method of a registered listener. */
public class RegisteredListener {
    private final Listener listener;
    private final Method method;
    private final Class<?> eventType;
    private final EventPriority priority;
    private final Plugin plugin;
    private final boolean ignoreCancelled;

    /**
     * Bukkit takes an EventExecutor here; this stub takes the handler Method itself and invokes it
     * by reflection.
     */
    public RegisteredListener(Listener listener, Method method, EventPriority priority, Plugin plugin, boolean ignoreCancelled) {
        this.listener = Objects.requireNonNull(listener, "listener");
        this.method = Objects.requireNonNull(method, "method");
        this.eventType = method.getParameterTypes()[0];
        this.priority = Objects.requireNonNull(priority, "priority");
        this.plugin = plugin;
        this.ignoreCancelled = ignoreCancelled;
        method.setAccessible(true);
    }

    public Listener getListener() {
        return listener;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public EventPriority getPriority() {
        return priority;
    }

    /** Calls the handler, skipping cancelled events when it ignores them. */
    public void callEvent(Event event) throws InvocationTargetException, IllegalAccessException {
        if (!eventType.isInstance(event)) {
            return;
        }
        if (ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
            return;
        }
        // Handler failures surface as InvocationTargetException, not Bukkit's EventException.
        method.invoke(listener, event);
    }
}
