package vrx.nexcore.config;

/** Unchecked failure while loading, migrating or reading configuration. */
public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
