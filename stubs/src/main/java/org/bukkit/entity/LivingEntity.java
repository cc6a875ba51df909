// Stand-in for the Bukkit API type org.bukkit.entity.LivingEntity (only the members NexCore uses).
package org.bukkit.entity;

public interface LivingEntity extends Damageable {
}
