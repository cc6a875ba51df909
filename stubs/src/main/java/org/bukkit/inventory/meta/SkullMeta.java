// Stand-in for the Bukkit API type org.bukkit.inventory.meta.SkullMeta (only the members NexCore uses).
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
}
