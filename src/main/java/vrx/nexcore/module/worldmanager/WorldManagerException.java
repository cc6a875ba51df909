/*
 * Unchecked error carrying a message key and placeholder values, thrown so the command handler can
 * send a keyed reply; the key also serves as the exception message.
 */
package vrx.nexcore.module.worldmanager;

import java.util.Map;

public final class WorldManagerException extends RuntimeException {
    private final String messageKey;
    private final Map<String, ?> placeholders;

    public WorldManagerException(String messageKey) {
        this(messageKey, Map.of());
    }

    public WorldManagerException(String messageKey, Map<String, ?> placeholders) {
        super(messageKey);
        this.messageKey = messageKey;
        // Null placeholders become an empty map; any other map is copied with Map.copyOf, which
        // rejects null keys or values.
        this.placeholders = placeholders == null ? Map.of() : Map.copyOf(placeholders);
    }

    public String messageKey() {
        return messageKey;
    }

    public Map<String, ?> placeholders() {
        return placeholders;
    }
}
