// Stand-in for the Bukkit API type org.bukkit.event.Listener.
package org.bukkit.event;

/** Marker for classes holding @EventHandler methods. */
public interface Listener {
}
