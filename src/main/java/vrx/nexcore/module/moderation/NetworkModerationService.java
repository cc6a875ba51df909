/*
 * Sends network-wide kick and jail-transfer requests over the bridge and reports each outcome back
 * to the staff member who issued it. Every request gets a random id, an entry in a pending map, a
 * timeout task and a bridge message. Whichever of the result handler or the timeout removes the id
 * first wins, so the sender gets at most one reply. Senders are stored as SenderRef and looked up
 * again at reply time. close empties both maps and unsubscribes from the two result features.
 */
package vrx.nexcore.module.moderation;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.network.NetworkBridgeService;
import vrx.nexcore.network.protocol.BridgePayload;
import vrx.nexcore.service.MessageService;

public final class NetworkModerationService implements AutoCloseable {
    private final Plugin plugin;
    private final NetworkBridgeService bridge;
    private final MessageService messages;
    /**
     * Keyed by request id; entries leave through the result handler, the timeout task, a failed
     * send, or close.
     */
    private final Map<String, PendingKick> pendingKicks = new ConcurrentHashMap<>();
    private final Map<String, PendingTransfer> pendingTransfers = new ConcurrentHashMap<>();
    private final AutoCloseable kickSubscription, transferSubscription;

    public NetworkModerationService(Plugin plugin, NetworkBridgeService bridge, MessageService messages) {
        this.plugin = plugin; this.bridge = bridge; this.messages = messages;
        // With no bridge, empty lambdas are used so close can still call close on both fields.
        kickSubscription = bridge == null ? () -> {} : bridge.onFeature(
                "NETWORK_KICK_RESULT", this::handleKickResult);
        transferSubscription = bridge == null ? () -> {} : bridge.onFeature(
                "PLAYER_TRANSFER_RESULT", this::handleTransferResult);
    }

    public boolean kick(CommandSender sender, String targetName, String reason, String screen) {
        // Needs bridge protocol 3 and the target listed as a network player by name; otherwise
        // returns false and queues nothing.
        if (bridge == null || !bridge.supportsProtocol(3) || bridge.networkPlayer(targetName).isEmpty()) return false;
        String id = UUID.randomUUID().toString();
        pendingKicks.put(id, new PendingKick(SenderRef.of(sender), targetName, reason));
        // Scheduled before sending; if the send fails, the entry is removed below, and the timeout
        // then finds nothing and stays silent.
        scheduleKickTimeout(id);
        boolean sent = bridge.sendFeature("NETWORK_KICK_REQUEST",
                BridgePayload.of(id, sender.getName(), targetName, reason, screen));
        if (!sent) pendingKicks.remove(id);
        return sent;
    }

    public boolean transferForJail(CommandSender sender, UUID targetId, String targetName, String jailName) {
        if (bridge == null || !bridge.supportsProtocol(3) || bridge.networkPlayer(targetId).isEmpty()) return false;
        String destination = bridge.serverId();
        // The destination is this server's own bridge id; a null, blank or "local" id (any case)
        // cannot be addressed, so the transfer is refused.
        if (destination == null || destination.isBlank() || destination.equalsIgnoreCase("local")) return false;
        String id = UUID.randomUUID().toString();
        pendingTransfers.put(id, new PendingTransfer(SenderRef.of(sender), targetName, jailName));
        scheduleTransferTimeout(id);
        boolean sent = bridge.sendFeature("PLAYER_TRANSFER_REQUEST",
                BridgePayload.of(id, targetId.toString(), destination, "JAIL:" + jailName));
        if (!sent) pendingTransfers.remove(id);
        return sent;
    }

    public List<String> networkPlayerNames() {
        // Needs only protocol 2, lower than the kick and transfer requests.
        if (bridge == null || !bridge.supportsProtocol(2)) return List.of();
        return bridge.networkPlayers().stream().map(NetworkBridgeService.NetworkPlayerPresence::name)
                .filter(name -> name != null && !name.isBlank()).distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    private void scheduleKickTimeout(String id) {
        // Runs after 300 server ticks, about 15 seconds at the normal 20 ticks per second; once it
        // removes the entry, a late result is ignored.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            PendingKick pending = pendingKicks.remove(id);
            if (pending == null) return;
            pending.sender().resolve().ifPresent(sender -> messages.send(sender,
                    "moderation.network-action-failed", Map.of("player", pending.targetName(), "reason", "TIMEOUT")));
        }, 300L);
    }

    private void scheduleTransferTimeout(String id) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            PendingTransfer pending = pendingTransfers.remove(id);
            if (pending == null) return;
            pending.sender().resolve().ifPresent(sender -> messages.send(sender,
                    "moderation.jail-transfer-failed", Map.of("player", pending.targetName(),
                            "jail", pending.jailName(), "reason", "TIMEOUT")));
        }, 300L);
    }

    private void handleKickResult(String payload) {
        // Any runtime failure while parsing, such as too few fields, is swallowed before the entry
        // is removed, so the timeout still reports it.
        try {
            String[] p = BridgePayload.read(payload, 5);
            // Fields used are 0 id, 2 target name, 3 reason and 4 result; an unknown or already
            // timed-out id is dropped.
            PendingKick pending = pendingKicks.remove(p[0]);
            if (pending == null) return;
            // Blank reply fields fall back to the values recorded when the request was made.
            String targetName = p[2].isBlank() ? pending.targetName() : p[2];
            String reason = p[3].isBlank() ? pending.reason() : p[3];
            String result = p[4].toUpperCase(Locale.ROOT);
            // Messaging is scheduled onto the main server thread; exceptions thrown there are not
            // covered by the surrounding catch.
            Bukkit.getScheduler().runTask(plugin, () -> pending.sender().resolve().ifPresent(sender -> {
                if ("OK".equals(result)) {
                    messages.send(sender, "moderation.kicked", Map.of("player", targetName, "reason", reason));
                } else if ("NOT_FOUND".equals(result) || "OFFLINE".equals(result)) {
                    messages.send(sender, "moderation.player-not-found", Map.of("player", targetName));
                } else {
                    messages.send(sender, "moderation.network-action-failed",
                            Map.of("player", targetName, "reason", result));
                }
            }));
        } catch (RuntimeException ignored) {}
    }

    private void handleTransferResult(String payload) {
        try {
            String[] p = BridgePayload.read(payload, 5);
            PendingTransfer pending = pendingTransfers.remove(p[0]);
            // A successful transfer sends no message; only failures reach the sender, with the raw
            // result text as the reason.
            if (pending == null || "OK".equalsIgnoreCase(p[4])) return;
            String result = p[4];
            Bukkit.getScheduler().runTask(plugin, () -> pending.sender().resolve().ifPresent(sender -> messages.send(
                    sender, "moderation.jail-transfer-failed", Map.of("player", pending.targetName(),
                            "jail", pending.jailName(), "reason", result))));
        } catch (RuntimeException ignored) {}
    }

    @Override public void close() {
        // Clearing first means timeout tasks that fire later find no entry and send nothing.
        pendingKicks.clear();
        pendingTransfers.clear();
        try { kickSubscription.close(); } catch (Exception ignored) {}
        try { transferSubscription.close(); } catch (Exception ignored) {}
    }

    private record PendingKick(SenderRef sender, String targetName, String reason) {}
    private record PendingTransfer(SenderRef sender, String targetName, String jailName) {}
    /**
     * Holds only a player id or a console flag, so no sender object is kept while waiting for a
     * reply.
     */
    private record SenderRef(UUID playerId, boolean console) {
        static SenderRef of(CommandSender sender) {
            return sender instanceof Player player
                    ? new SenderRef(player.getUniqueId(), false) : new SenderRef(null, true);
        }
        /**
         * Empty when the player is no longer online, in which case the reply is silently dropped.
         */
        Optional<CommandSender> resolve() {
            if (console) return Optional.of(Bukkit.getConsoleSender());
            return Optional.ofNullable(playerId == null ? null : Bukkit.getPlayer(playerId)).map(CommandSender.class::cast);
        }
    }
}
