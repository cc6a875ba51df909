/*
 * Routes private messages between players. When the target is on this server, the message is
 * delivered here directly; otherwise a request goes out over the network bridge, and the remote
 * server's delivery and result messages are handled when they come back. Both local delivery and
 * incoming network delivery check the receiver's ignore list asynchronously, then return to the
 * main thread before acting and record the reply pairing in the chat state. Social-spy copies go
 * through the bridge when it accepts them, or to local spies otherwise. The constructor subscribes
 * three bridge handlers, which close() releases; the name and identity lookups merge local players
 * with the bridge's presence data.
 */
package vrx.nexcore.module.chat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.network.NetworkBridgeService;
import vrx.nexcore.network.protocol.BridgePayload;
import vrx.nexcore.service.MessageService;

public final class PrivateMessageService implements AutoCloseable {

    private final DatabaseManager database;
    private final MessageService messages;
    private final IgnoreService ignores;
    private final ChatStateService state;
    private final ChatFormatService format;
    private final NetworkBridgeService bridge;
    /**
     * Handles from the bridge feature registrations; close() closes each one and then empties the
     * list.
     */
    private final List<AutoCloseable> subscriptions = new ArrayList<>();

    public PrivateMessageService(
        DatabaseManager database,
        MessageService messages,
        IgnoreService ignores,
        ChatStateService state,
        ChatFormatService format,
        NetworkBridgeService bridge) {
        this.database = database;
        this.messages = messages;
        this.ignores = ignores;
        this.state = state;
        this.format = format;
        this.bridge = bridge;
        // With no bridge, no handlers are registered, so only players on this server can ever be
        // reached.
        if (bridge != null) {
            subscriptions.add(
                bridge.onFeature("PRIVATE_MESSAGE_DELIVER", this::handleNetworkDelivery));
            subscriptions.add(
                bridge.onFeature("PRIVATE_MESSAGE_RESULT", this::handleNetworkResult));
            subscriptions.add(bridge.onFeature("PRIVATE_MESSAGE_SPY", this::handleNetworkSpy));
        }
    }

    /**
     * A local exact-name match is tried first. Self-messages are rejected by UUID for a local
     * match, or by case-insensitive name before any network hop, so a request never leaves the
     * server addressed to the sender.
     */
    public void send(Player sender, String targetName, String text) {
        Player local = Bukkit.getPlayerExact(targetName);
        if (local != null && local.isOnline()) {
            if (local.getUniqueId().equals(sender.getUniqueId())) {
                messages.sendPlayer(sender, "chat.private.self");
                return;
            }
            sendLocal(sender, local, text);
            return;
        }

        if (sender.getName().equalsIgnoreCase(targetName)) {
            messages.sendPlayer(sender, "chat.private.self");
            return;
        }

        // Network delivery needs bridge protocol 2. A missing or older bridge gives the same
        // not-found message as an unknown name.
        if (bridge == null || !bridge.supportsProtocol(2)) {
            messages.sendPlayer(sender, "chat.player-not-found", Map.of("player", targetName));
            return;
        }

        // The random request id travels inside the request payload, and the delivering server
        // copies it into its delivery-result payload.
        String requestId = UUID.randomUUID().toString();
        boolean sent = bridge.sendFeature(
            sender,
            "PRIVATE_MESSAGE_REQUEST",
            BridgePayload.of(
                requestId,
                sender.getUniqueId().toString(),
                sender.getName(),
                format.networkDisplayName(sender),
                targetName,
                text));
        // A false return is reported as not found. On success the sender sees nothing yet: the
        // echo appears only when handleNetworkResult receives an OK result.
        if (!sent) {
            messages.sendPlayer(sender, "chat.player-not-found", Map.of("player", targetName));
        }
    }

    /**
     * Skips name resolution and the self check, so passing the same player twice delivers the
     * message to that player.
     */
    public void send(Player sender, Player receiver, String text) {
        sendLocal(sender, receiver, text);
    }

    private void sendLocal(Player sender, Player receiver, String text) {
        UUID senderId = sender.getUniqueId();
        UUID receiverId = receiver.getUniqueId();
        // The ignore check completes asynchronously and its callback is moved to the main thread.
        // If either player has logged off by then, the message is dropped without notice.
        ignores.isIgnoring(receiverId, senderId).whenComplete((ignored, error) -> database.onMainThread(() -> {
            if (!sender.isOnline() || !receiver.isOnline()) {
                return;
            }
            if (error != null) {
                messages.sendPlayer(sender, "chat.error");
            } else if (ignored) {
                messages.sendPlayer(sender, "chat.private.ignored", Map.of("player", receiver.getName()));
            } else {
                sender.sendMessage(format.formatPrivateSender(sender, receiver, text));
                receiver.sendMessage(format.formatPrivateReceiver(sender, receiver, text));
                // Locally, one pairing is recorded with the sender first. A network message
                // records one pairing on each side: target-first on the delivering server and
                // sender-first on the origin server.
                state.trackReply(senderId, receiverId);
                // Spies are notified locally only when the bridge cannot relay the message.
                if (bridge == null
                    || !bridge.sendFeature(
                        sender,
                        "PRIVATE_MESSAGE_SPY",
                        BridgePayload.of(
                            sender.getName(),
                            format.networkDisplayName(sender),
                            receiver.getName(),
                            format.networkDisplayName(receiver),
                            text,
                            bridge == null ? "" : bridge.serverId()))) {
                    // The bridge's refusal, or a missing bridge, falls back to local spies, so
                    // spies are never told twice about the same message.
                    sendLocalSpy(sender, receiver, text);
                }
            }
        }));
    }

    /**
     * Runs on the target's server and expects a 9-field payload in the order read below. A
     * malformed UUID throws inside the try, the empty catch swallows it, and no result is ever
     * sent back for that request.
     */
    private void handleNetworkDelivery(String payload) {
        try {
            String[] p = BridgePayload.read(payload, 9);
            String requestId = p[0];
            String sourceProxy = p[1];
            String sourceServer = p[2];
            UUID senderId = UUID.fromString(p[3]);
            String senderName = p[4];
            String senderDisplay = p[5];
            UUID targetId = UUID.fromString(p[6]);
            String targetName = p[7];
            String body = p[8];

            // Looks up the target by the UUID in p[6], not by name.
            Player target = Bukkit.getPlayer(targetId);
            if (target == null || !target.isOnline()) {
                // The target is absent, so there is no display name and the plain name fills that
                // field. No carrier is passed, so sendDeliveryResult picks any online player.
                sendDeliveryResult(
                    null,
                    requestId,
                    sourceProxy,
                    sourceServer,
                    senderId,
                    senderName,
                    senderDisplay,
                    targetId,
                    targetName,
                    targetName,
                    body,
                    "NOT_FOUND");
                return;
            }

            // Same asynchronous ignore check as sendLocal. If the target logs off during the
            // check, no result is sent at all.
            ignores.isIgnoring(targetId, senderId).whenComplete((ignored, error) -> database.onMainThread(() -> {
                if (!target.isOnline()) {
                    return;
                }
                // Computed once and reused by all three result branches.
                String targetDisplay = format.networkDisplayName(target);
                if (error != null) {
                    sendDeliveryResult(
                        target,
                        requestId,
                        sourceProxy,
                        sourceServer,
                        senderId,
                        senderName,
                        senderDisplay,
                        targetId,
                        targetName,
                        targetDisplay,
                        body,
                        "ERROR");
                } else if (ignored) {
                    sendDeliveryResult(
                        target,
                        requestId,
                        sourceProxy,
                        sourceServer,
                        senderId,
                        senderName,
                        senderDisplay,
                        targetId,
                        targetName,
                        targetDisplay,
                        body,
                        "IGNORED");
                } else {
                    // No Player object exists for the remote sender, so the receiver line is
                    // formatted from the sender's display and name strings.
                    target.sendMessage(format.formatPrivateReceiver(senderDisplay, senderName, target, body));
                    state.trackReply(targetId, senderId);
                    sendDeliveryResult(
                        target,
                        requestId,
                        sourceProxy,
                        sourceServer,
                        senderId,
                        senderName,
                        senderDisplay,
                        targetId,
                        targetName,
                        targetDisplay,
                        body,
                        "OK");
                }
            }));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Sends a 12-field result. The field order differs from the incoming request: target fields
     * come before body and result code, and the sender display and this server's id come last.
     */
    private void sendDeliveryResult(
        Player carrier,
        String requestId,
        String sourceProxy,
        String sourceServer,
        UUID senderId,
        String senderName,
        String senderDisplay,
        UUID targetId,
        String targetName,
        String targetDisplay,
        String body,
        String result) {

        // Without a given carrier, any online player is used to carry the bridge message.
        Player actualCarrier = carrier != null
            ? carrier
            : Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        // When no player is online or there is no bridge, the result is not sent.
        if (actualCarrier == null || bridge == null) {
            return;
        }
        bridge.sendFeature(
            actualCarrier,
            "PRIVATE_MESSAGE_DELIVERY_RESULT",
            BridgePayload.of(
                requestId,
                sourceProxy,
                sourceServer,
                senderId.toString(),
                senderName,
                targetId.toString(),
                targetName,
                targetDisplay,
                body,
                result,
                senderDisplay,
                bridge.serverId()));
    }

    /**
     * Runs on the sender's server with an 8-field payload; p[0] and p[7] are not read. Result
     * codes are compared case-insensitively, and anything other than OK, IGNORED or NOT_FOUND,
     * ERROR included, shows the generic error.
     */
    private void handleNetworkResult(String payload) {
        try {
            String[] p = BridgePayload.read(payload, 8);
            UUID senderId = UUID.fromString(p[1]);
            Player sender = Bukkit.getPlayer(senderId);
            if (sender == null || !sender.isOnline()) {
                return;
            }
            String targetIdRaw = p[2];
            String targetName = p[3];
            String targetDisplay = p[4];
            String body = p[5];
            String result = p[6];
            if ("OK".equalsIgnoreCase(result)) {
                // The target UUID is parsed only on success. A bad value lands in the swallowing
                // catch, leaving the sender without an echo.
                UUID targetId = UUID.fromString(targetIdRaw);
                // The sender's echo appears only after the remote server confirms delivery. For
                // local sends, both lines print together.
                sender.sendMessage(format.formatPrivateSender(sender, targetDisplay, targetName, body));
                state.trackReply(senderId, targetId);
            } else if ("IGNORED".equalsIgnoreCase(result)) {
                messages.sendPlayer(sender, "chat.private.ignored", Map.of("player", targetName));
            } else if ("NOT_FOUND".equalsIgnoreCase(result)) {
                messages.sendPlayer(sender, "chat.player-not-found", Map.of("player", targetName));
            } else {
                messages.sendPlayer(sender, "chat.error");
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Spy payload fields: p[0] sender name, p[1] sender display, p[2] receiver name, p[3] receiver
     * display, p[4] text; p[5], the server id, is not read. Spies who are party to the message are
     * skipped by case-insensitive name here, but by UUID in sendLocalSpy.
     */
    private void handleNetworkSpy(String payload) {
        try {
            String[] p = BridgePayload.read(payload, 6);
            for (UUID spyId : state.socialSpyPlayers()) {
                Player spy = Bukkit.getPlayer(spyId);
                if (spy == null
                    || !spy.isOnline()
                    || spy.getName().equalsIgnoreCase(p[0])
                    || spy.getName().equalsIgnoreCase(p[2])) {
                    continue;
                }
                spy.sendMessage(format.formatSpy(spy, p[1], p[0], p[3], p[2], p[4]));
            }
        } catch (RuntimeException ignored) {
        }
    }

    private void sendLocalSpy(Player sender, Player receiver, String text) {
        for (UUID spyId : state.socialSpyPlayers()) {
            Player spy = Bukkit.getPlayer(spyId);
            if (spy == null
                || !spy.isOnline()
                || spyId.equals(sender.getUniqueId())
                || spyId.equals(receiver.getUniqueId())) {
                continue;
            }
            spy.sendMessage(format.formatSpy(spy, sender, receiver, text));
        }
    }

    /**
     * Returns the local name first, then the bridge's name for that UUID. Returns null when
     * neither source knows the player.
     */
    public String replyTargetName(UUID targetId) {
        Player local = Bukkit.getPlayer(targetId);
        if (local != null && local.isOnline()) {
            return local.getName();
        }
        if (bridge == null) {
            return null;
        }
        return bridge.networkPlayer(targetId)
            .map(NetworkBridgeService.NetworkPlayerPresence::name)
            .orElse(null);
    }

    /**
     * Same order as replyTargetName, but keyed by name. Returns empty when there is no bridge and
     * no local match.
     */
    public Optional<PlayerIdentity> networkIdentity(String name) {
        Player local = Bukkit.getPlayerExact(name);
        if (local != null && local.isOnline()) {
            return Optional.of(new PlayerIdentity(local.getUniqueId(), local.getName()));
        }
        if (bridge == null) {
            return Optional.empty();
        }
        return bridge.networkPlayer(name).map(player -> new PlayerIdentity(player.uniqueId(), player.name()));
    }

    public Collection<String> networkPlayerNames() {
        // Insertion order puts local names first. Duplicates are dropped only on an exact-case
        // match, so "Alex" and "alex" both appear.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            names.add(online.getName());
        }
        if (bridge != null) {
            for (NetworkBridgeService.NetworkPlayerPresence player : bridge.networkPlayers()) {
                names.add(player.name());
            }
        }
        return names;
    }

    public record PlayerIdentity(UUID uniqueId, String name) {
    }

    @Override
    public void close() {
        // Each close failure is ignored so that the remaining subscriptions still close. Clearing
        // the list makes a second close() a no-op.
        for (AutoCloseable subscription : subscriptions) {
            try {
                subscription.close();
            } catch (Exception ignored) {
            }
        }
        subscriptions.clear();
    }
}
