/*
 * Sends and receives PERSISTENT_DATA_CHANGED bridge messages whose payload holds three escaped
 * parts: this instance's random id, the DataType name and the key. publish() sends on the main
 * thread and schedules a task when called from elsewhere. receive() hands the key to each consumer
 * registered for that type and skips messages carrying its own id. Both directions do nothing
 * unless the plugin is the core class and its DatabaseManager reports shared storage; close()
 * stops both and drops every consumer.
 */
package vrx.nexcore.network;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.main;
import vrx.nexcore.network.protocol.BridgePayload;

/** Tells the other servers of the network, through NexCoreBridge, that a player's shared stored data changed. */
public final class NetworkPersistentSyncService {
    private static final String ACTION = "PERSISTENT_DATA_CHANGED";

    private final JavaPlugin plugin;
    private final NetworkBridgeService bridge;
    /**
     * A fresh random id per instance lets receive() recognise and skip its own broadcasts.
     */
    private final String instanceId = UUID.randomUUID().toString();
    private final Map<DataType, List<Consumer<String>>> consumers = new ConcurrentHashMap<>();
    private final AutoCloseable subscription;
    private volatile boolean closed;

    public NetworkPersistentSyncService(JavaPlugin plugin, NetworkBridgeService bridge) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.bridge = Objects.requireNonNull(bridge, "bridge");
        this.subscription = bridge.onFeature(ACTION, this::receive);
    }

    /** Announces a change of the given key (a player UUID or "*"); safe to call from any thread. */
    public void publish(DataType type, String key) {
        // Null type or key is dropped silently, as are all calls after close() or without shared
        // storage.
        if (closed || type == null || key == null || !sharedStorage()) return;
        String payload = BridgePayload.of(instanceId, type.name(), key);
        if (Bukkit.isPrimaryThread()) {
            bridge.sendFeature(ACTION, payload);
        } else if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Checked again because close() may run between scheduling and execution.
                if (!closed) bridge.sendFeature(ACTION, payload);
            });
        }
    }

    public AutoCloseable register(DataType type, Consumer<String> consumer) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(consumer, "consumer");
        // Copy-on-write lists let receive() iterate while consumers are added or removed from
        // other threads.
        List<Consumer<String>> list = consumers.computeIfAbsent(type, ignored -> new CopyOnWriteArrayList<>());
        list.add(consumer);
        // The handle removes from the list captured here; after close() clears the map it no
        // longer affects new registrations.
        return () -> list.remove(consumer);
    }

    public void close() {
        closed = true;
        consumers.clear();
        try {
            // A failing unsubscribe is ignored so that close() always finishes.
            subscription.close();
        } catch (Exception ignored) {
        }
    }

    private void receive(String payload) {
        if (closed || !sharedStorage()) return;
        String[] parts;
        DataType type;
        try {
            // read() throws when fewer than three parts arrive, and valueOf throws for a type name
            // this build does not know; both count as malformed.
            parts = BridgePayload.read(payload, 3);
            type = DataType.valueOf(parts[1]);
        } catch (RuntimeException malformed) {
            plugin.getLogger().fine("Ignored malformed persistent sync payload.");
            return;
        }
        // A message sent by this same instance was already applied locally.
        if (instanceId.equals(parts[0])) return;
        for (Consumer<String> consumer : consumers.getOrDefault(type, List.of())) {
            try {
                // Parts beyond the third are ignored.
                consumer.accept(parts[2]);
            } catch (RuntimeException error) {
                plugin.getLogger().warning("Persistent sync handler failed for " + type + ": " + error.getMessage());
            }
        }
    }

    private boolean sharedStorage() {
        // Resolved on each call, so shared-storage support is read at send or receive time.
        DatabaseManager database = plugin instanceof main core ? core.getDatabaseManager() : null;
        return database != null && database.supportsSharedStorage();
    }

    /** Kinds of stored player data whose change is announced. */
    public enum DataType {
        SETTINGS,
        PROFILES,
        ECONOMY,
        BANKING,
        PUNISHMENTS,
        JAILS
    }
}
