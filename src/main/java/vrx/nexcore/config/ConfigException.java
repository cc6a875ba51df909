package vrx.nexcore.config;

/** Unchecked failure while loading, migrating or reading configuration; an invalid argument to the callers that catch one. */
public class ConfigException extends IllegalArgumentException {
    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
