// Stand-in for the Bukkit API type org.bukkit.entity.Vehicle (only the members NexCore uses).
package org.bukkit.entity;

public interface Vehicle extends Entity {
}
