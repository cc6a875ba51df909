// Stand-in for the Bukkit API type org.bukkit.boss.BossBar (only the members NexCore uses).
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void setTitle(String title);

    void setProgress(double progress);

    void addPlayer(Player player);

    void removeAll();
}
