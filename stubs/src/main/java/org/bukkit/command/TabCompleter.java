// Stand-in for the Bukkit API type org.bukkit.command.TabCompleter.
package org.bukkit.command;

import java.util.List;

/** Suggests arguments of a command. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
