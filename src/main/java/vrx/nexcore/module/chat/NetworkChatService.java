/*
 * Formats staff messages and tries to send them across the bridge. If the bridge is missing, lacks
 * protocol 2 or refuses the send, it delivers them locally to permitted players and the console
 * instead. Messages that arrive through the bridge feature subscription are delivered the same
 * local way. The subscription is opened in the constructor and released by `close`.
 */
package vrx.nexcore.module.chat;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import vrx.nexcore.network.NetworkBridgeService;
import vrx.nexcore.network.protocol.BridgePayload;

/** Staff chat delivery over the network bridge, with local delivery as fallback. */
public final class NetworkChatService implements AutoCloseable {

    private final NetworkBridgeService bridge;
    private final ChatFormatService format;
    private final AutoCloseable staffSubscription;

    public NetworkChatService(NetworkBridgeService bridge, ChatFormatService format) {
        this.bridge = bridge;
        this.format = format;
        // With no bridge, a no-op closeable stands in, so `close` needs no null check.
        this.staffSubscription = bridge == null ? () -> { } : bridge.onFeature("STAFF_CHAT_DELIVER", this::handleStaffDelivery);
    }

    public void sendStaff(Player sender, String message) {
        String formatted = format.formatStaff(sender, message);
        // The checks short-circuit, so `sendFeature` is tried only when a bridge is present and
        // supports protocol 2. A false result from it falls through to local delivery.
        if (bridge != null && bridge.supportsProtocol(2) && bridge.sendFeature(sender, "STAFF_CHAT_SEND", BridgePayload.of(formatted))) {
            return;
        }
        deliverStaff(formatted);
    }

    private void handleStaffDelivery(String data) {
        try {
            // The payload is read as a single field that is already formatted, so it is delivered
            // without formatting again.
            String[] parts = BridgePayload.read(data, 1);
            deliverStaff(parts[0]);
        } catch (RuntimeException ignored) {
            // Malformed payloads are dropped.
        }
    }

    private void deliverStaff(String formatted) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("nexcore.chat.staffchat")) {
                online.sendMessage(formatted);
            }
        }
        // The console gets a copy of every staff message delivered on this server.
        Bukkit.getConsoleSender().sendMessage(formatted);
    }

    @Override
    public void close() {
        try {
            staffSubscription.close();
        } catch (Exception ignored) {
            // Closing the subscription is best effort.
        }
    }
}
