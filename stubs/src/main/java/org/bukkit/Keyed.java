// Stand-in for the Bukkit API type org.bukkit.Keyed (only the members NexCore uses).
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
