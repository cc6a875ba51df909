// Stand-in server: metadata values of a player or entity.
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/** Values by key, one per owning plug-in, like Bukkit's metadata store. */
final class StandInMetadata {
    private final Map<String, List<MetadataValue>> values = new ConcurrentHashMap<>();

    List<MetadataValue> get(String key) {
        return List.copyOf(values.getOrDefault(key, List.of()));
    }

    boolean has(String key) {
        return !values.getOrDefault(key, List.of()).isEmpty();
    }

    void set(String key, MetadataValue value) {
        List<MetadataValue> list = values.computeIfAbsent(key, ignored -> new CopyOnWriteArrayList<>());
        // Bukkit rejects a value with no owning plug-in; this stub accepts one, replacing any
        // earlier null-owned value.
        list.removeIf(existing -> existing.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    void remove(String key, Plugin plugin) {
        List<MetadataValue> list = values.get(key);
        if (list != null) {
            list.removeIf(existing -> existing.getOwningPlugin() == plugin);
        }
    }
}
