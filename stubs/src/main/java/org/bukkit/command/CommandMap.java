// Stand-in for the Bukkit API type org.bukkit.command.CommandMap (only the members NexCore and the stand-in server use).
package org.bukkit.command;

import java.util.List;

/** Commands by label. */
public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);

    boolean dispatch(CommandSender sender, String commandLine) throws CommandException;

    Command getCommand(String name);

    List<String> tabComplete(CommandSender sender, String cmdLine);
}
