// Stand-in for the Bukkit API type org.bukkit.entity.Damageable (only the members NexCore uses).
package org.bukkit.entity;

public interface Damageable extends Entity {
    double getHealth();

    void setHealth(double health);

    @Deprecated
    double getMaxHealth();
}
