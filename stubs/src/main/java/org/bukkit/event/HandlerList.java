// Stand-in for the Bukkit API type org.bukkit.event.HandlerList (one registry for all events in the stand-in).
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** Registered listeners; the stand-in keeps them all in GLOBAL and matches events by type when firing. */
public class HandlerList {
    static final HandlerList GLOBAL = new HandlerList();

    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();

    public HandlerList() {
    }

    public static HandlerList global() {
        return GLOBAL;
    }

    public void register(RegisteredListener listener) {
        listeners.add(listener);
    }

    public void unregister(Listener listener) {
        listeners.removeIf(registered -> registered.getListener() == listener);
    }

    public void unregister(Plugin plugin) {
        listeners.removeIf(registered -> registered.getPlugin() == plugin);
    }

    /** Listeners in priority order (registration order within a priority). */
    public RegisteredListener[] getRegisteredListeners() {
        List<RegisteredListener> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
        return sorted.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Listener listener) {
        GLOBAL.unregister(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        GLOBAL.unregister(plugin);
    }

    public static void unregisterAll() {
        GLOBAL.listeners.clear();
    }
}
