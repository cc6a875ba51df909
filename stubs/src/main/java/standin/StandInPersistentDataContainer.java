// Stand-in for CraftBukkit's persistent data container: keyed primitive values, serializable with the item.
package standin;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StandInPersistentDataContainer implements PersistentDataContainer, Serializable {
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(value, "value");
        values.put(key.toString(), type.toPrimitive(value));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key.toString()));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object raw = values.get(key.toString());
        // A value stored under a different primitive type gives null here; CraftBukkit throws
        // IllegalArgumentException for such a mismatch.
        return type.getPrimitiveType().isInstance(raw) ? type.fromPrimitive(type.getPrimitiveType().cast(raw)) : null;
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key.toString());
    }

    StandInPersistentDataContainer copy() {
        StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInPersistentDataContainer other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
