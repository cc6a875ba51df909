// Stand-in for the Bukkit API type org.bukkit.boss.BarFlag (only the members NexCore uses).
package org.bukkit.boss;

public enum BarFlag {
    DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG
}
