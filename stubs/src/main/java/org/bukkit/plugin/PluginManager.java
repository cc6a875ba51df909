// Stand-in for the Bukkit API type org.bukkit.plugin.PluginManager (only the members NexCore and the stand-in server use).
package org.bukkit.plugin;

import java.util.Set;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/** Plug-ins, listeners and registered permissions of the server. */
public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    void callEvent(Event event);

    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);

    Set<Permission> getPermissions();
}
