// Stand-in for the Bukkit API type org.bukkit.command.CommandExecutor.
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
