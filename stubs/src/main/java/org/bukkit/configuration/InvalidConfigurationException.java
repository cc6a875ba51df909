// Stand-in for the Bukkit API type org.bukkit.configuration.InvalidConfigurationException.
package org.bukkit.configuration;

/** Text that is not a valid configuration. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
