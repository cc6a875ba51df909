// Stand-in for the Bukkit API type org.bukkit.event.EventPriority.
package org.bukkit.event;

/** Listener order: LOWEST runs first, MONITOR last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
