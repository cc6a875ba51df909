// Stand-in for the Bukkit API type org.bukkit.command.CommandException.
package org.bukkit.command;

/** A command's executor threw while running. */
public class CommandException extends RuntimeException {
    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
