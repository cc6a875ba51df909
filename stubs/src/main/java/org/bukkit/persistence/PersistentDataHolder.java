// Stand-in for the Bukkit API type org.bukkit.persistence.PersistentDataHolder (only the members NexCore uses).
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
