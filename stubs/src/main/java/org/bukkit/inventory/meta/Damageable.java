// Stand-in for the Bukkit API type org.bukkit.inventory.meta.Damageable (only the members NexCore uses).
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    boolean hasDamage();

    void setDamage(int damage);
}
