// Stand-in for the Bukkit API type org.bukkit.scoreboard.Team (only the members NexCore uses).
package org.bukkit.scoreboard;

import java.util.Set;

import org.bukkit.ChatColor;

public interface Team {
    String getName();

    String getPrefix();

    void setPrefix(String prefix);

    void setSuffix(String suffix);

    void setColor(ChatColor color);

    Set<String> getEntries();

    void addEntry(String entry);

    boolean removeEntry(String entry);

    boolean hasEntry(String entry);

    void unregister();
}
