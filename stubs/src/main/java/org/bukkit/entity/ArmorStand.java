// Stand-in for the Bukkit API type org.bukkit.entity.ArmorStand (only the members NexCore uses).
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setVisible(boolean visible);

    void setMarker(boolean marker);
}
