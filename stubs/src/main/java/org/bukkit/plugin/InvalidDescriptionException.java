// Stand-in for the Bukkit API type org.bukkit.plugin.InvalidDescriptionException.
package org.bukkit.plugin;

/** plugin.yml is missing or malformed. */
public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
