// Stand-in for the Bukkit API type org.bukkit.util.CachedServerIcon.
package org.bukkit.util;

/** A server-list icon loaded by Server.loadServerIcon. */
public interface CachedServerIcon {
}
