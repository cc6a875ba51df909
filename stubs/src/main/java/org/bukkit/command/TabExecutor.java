// Stand-in for the Bukkit API type org.bukkit.command.TabExecutor.
package org.bukkit.command;

/** Runs and completes a command. */
public interface TabExecutor extends TabCompleter, CommandExecutor {
}
