// Stand-in for the Bukkit API type org.bukkit.entity.Display (only the members NexCore uses).
package org.bukkit.entity;

public interface Display extends Entity {
    void setBillboard(Billboard billboard);

    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }
}
