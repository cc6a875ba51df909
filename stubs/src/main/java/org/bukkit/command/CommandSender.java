// Stand-in for the Bukkit API type org.bukkit.command.CommandSender (only the members NexCore uses).
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

/** Who runs a command: a player or the console. */
public interface CommandSender extends Permissible {
    void sendMessage(String message);

    void sendMessage(String... messages);

    String getName();
}
