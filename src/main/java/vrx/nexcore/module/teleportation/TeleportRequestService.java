/*
 * Manages teleport requests between players, both on this server and across a network bridge.
 * Requests waiting for a player here live in incoming, keyed by target and then requester, so a
 * requester holds at most one pending request per target. Requests for players elsewhere go out as
 * TPA_REQUEST messages and are tracked by request id in outgoingNetwork until a request result,
 * resolve result or expiry ends them. A TPA_HANDOFF records a pending handoff that starts a warmup
 * once both players are online, retried when the moving player joins. cleanupExpired runs before
 * creating or resolving and prunes all three maps.
 */
package vrx.nexcore.module.teleportation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.network.NetworkBridgeService;
import vrx.nexcore.network.protocol.BridgePayload;
import vrx.nexcore.service.MessageService;

public final class TeleportRequestService implements AutoCloseable {
    private final Plugin plugin;
    private final ConfigService config;
    private final MessageService messages;
    private final TeleportSettingsService settings;
    private final TeleportWarmupService warmups;
    private final NetworkBridgeService bridge;
    /**
     * Target id to requests keyed by requester id. LinkedHashMap keeps arrival order, so
     * single-request lookup and name matching see the oldest first; a repeat from the same
     * requester replaces the value but keeps its original position.
     */
    private final Map<UUID, LinkedHashMap<UUID, TeleportRequest>> incoming = new HashMap<>();
    /**
     * Time in ms of each requester's last stored or sent request, local or network, read by
     * checkSpam.
     */
    private final Map<UUID, Long> lastRequest = new HashMap<>();
    /**
     * Requests sent from this server over the bridge, keyed by request id; targetId stays null
     * until an OK result reports the target.
     */
    private final Map<String, OutgoingNetworkRequest> outgoingNetwork = new HashMap<>();
    /**
     * Keyed by the moving player's id, so a second handoff for the same player replaces the first.
     */
    private final Map<UUID, PendingHandoff> pendingHandoffs = new HashMap<>();
    /**
     * Bridge listeners, closed in close().
     */
    private final List<AutoCloseable> subscriptions = new ArrayList<>();

    public TeleportRequestService(
            Plugin plugin, ConfigService config, MessageService messages,
            TeleportSettingsService settings, TeleportWarmupService warmups, NetworkBridgeService bridge
    ) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.settings = settings;
        this.warmups = warmups;
        this.bridge = bridge;
        // With no bridge the service works locally only, and network creation reports the target
        // as not found.
        if (bridge != null) {
            subscriptions.add(bridge.onFeature("TPA_DELIVER", this::handleNetworkRequest));
            subscriptions.add(bridge.onFeature("TPA_REQUEST_RESULT", this::handleNetworkRequestResult));
            subscriptions.add(bridge.onFeature("TPA_RESOLVE_RESULT", this::handleNetworkResolveResult));
            subscriptions.add(bridge.onFeature("TPA_HANDOFF", this::handleHandoff));
            subscriptions.add(bridge.onFeature("TPA_CANCEL", this::handleRemoteCancel));
        }
    }

    /**
     * An online player on this server with exactly this name is preferred; otherwise the request
     * goes over the bridge by name.
     */
    public void create(Player requester, String targetName, TeleportRequest.Type type) {
        Player local = Bukkit.getPlayerExact(targetName);
        if (local != null && local.isOnline()) {
            create(requester, local, type);
            return;
        }
        createNetwork(requester, targetName, type);
    }

    public void create(Player requester, Player target, TeleportRequest.Type type) {
        cleanupExpired();
        if (!preflight(requester, target.getUniqueId(), target.getName())) return;
        // The bypass permission lets a requester reach a target who has turned requests off.
        if (!settings.isTpaEnabled(target.getUniqueId()) && !requester.hasPermission("nexcore.teleportation.tptoggle.bypass")) {
            messages.sendPlayer(requester, "teleportation.requests-disabled", Map.of("player", target.getName()));
            return;
        }
        long now = System.currentTimeMillis();
        // Expiry is absolute: a 60 s setting with now = 1000 gives expiresAt = 61000.
        Duration expiry = config.view(ConfigFile.MODULES).getDuration("modules.teleportation.request-expiry");
        TeleportRequest request = new TeleportRequest(
                requester.getUniqueId(), requester.getName(), target.getUniqueId(),
                target.getName(), type, now, now + expiry.toMillis(), UUID.randomUUID().toString(), "", "", false
        );
        // Replaces any earlier request from this requester to this target, so sending again resets
        // its expiry and type.
        incoming.computeIfAbsent(target.getUniqueId(), ignored -> new LinkedHashMap<>()).put(requester.getUniqueId(), request);
        // The cooldown is set only once the request is stored, so rejected attempts don't restart
        // it.
        lastRequest.put(requester.getUniqueId(), now);
        notifySent(requester, target.getName(), type);
        notifyReceived(target, requester.getName(), type);
    }

    private void createNetwork(Player requester, String targetName, TeleportRequest.Type type) {
        cleanupExpired();
        // The target's id is unknown here, so self-requests are caught by name, ignoring case.
        if (requester.getName().equalsIgnoreCase(targetName)) {
            messages.sendPlayer(requester, "teleportation.request-self");
            return;
        }
        if (!checkSpam(requester)) return;
        // Network requests need the bridge to support protocol 2; otherwise the player is reported
        // as not found.
        if (bridge == null || !bridge.supportsProtocol(2)) {
            messages.sendPlayer(requester, "teleportation.player-not-found", Map.of("player", targetName));
            return;
        }
        long now = System.currentTimeMillis();
        Duration expiry = config.view(ConfigFile.MODULES).getDuration("modules.teleportation.request-expiry");
        String requestId = UUID.randomUUID().toString();
        OutgoingNetworkRequest outgoing = new OutgoingNetworkRequest(requestId, requester.getUniqueId(),
                requester.getName(), targetName, null, type, now + expiry.toMillis());
        // Registered before sending so a quick result finds it; a failed send removes it again,
        // while the cooldown stays set.
        outgoingNetwork.put(requestId, outgoing);
        lastRequest.put(requester.getUniqueId(), now);
        // The requester's toggle-bypass permission travels with the request, since the receiving
        // side checks the toggle there.
        boolean sent = bridge.sendFeature(requester, "TPA_REQUEST", BridgePayload.of(requestId,
                requester.getUniqueId().toString(), requester.getName(), targetName, type.name(),
                Long.toString(outgoing.expiresAt()), Boolean.toString(requester.hasPermission("nexcore.teleportation.tptoggle.bypass"))));
        if (!sent) {
            outgoingNetwork.remove(requestId);
            messages.sendPlayer(requester, "teleportation.player-not-found", Map.of("player", targetName));
        }
    }

    /**
     * Rejects requests to oneself by id, then applies the spam cooldown.
     */
    private boolean preflight(Player requester, UUID targetId, String targetName) {
        if (requester.getUniqueId().equals(targetId)) {
            messages.sendPlayer(requester, "teleportation.request-self");
            return false;
        }
        return checkSpam(requester);
    }

    private boolean checkSpam(Player requester) {
        long now = System.currentTimeMillis();
        Duration spam = config.view(ConfigFile.MODULES).getDuration("modules.teleportation.request-spam-cooldown");
        // With no entry the last time defaults to 0, so remaining is far below zero and a first
        // request always passes.
        long remaining = lastRequest.getOrDefault(requester.getUniqueId(), 0L) + spam.toMillis() - now;
        if (remaining <= 0L || requester.hasPermission("nexcore.teleportation.spam.bypass")) return true;
        // Rounds up to whole seconds with at least 1: 3800 ms remaining gives (3800 + 999) / 1000
        // = 4.
        messages.sendPlayer(requester, "teleportation.request-spam", Map.of("seconds", Math.max(1L, (remaining + 999L) / 1000L)));
        return false;
    }

    /**
     * Takes a request delivered from another server for a target expected here and answers with
     * OK, DISABLED or NOT_FOUND. Fields are request id, source proxy, source server, requester id
     * and name, target id and name, type, expiry and toggle bypass. Any runtime exception while
     * parsing, such as a bad UUID, type or number, drops the message without a reply.
     */
    private void handleNetworkRequest(String payload) {
        try {
            String[] parts = BridgePayload.read(payload, 10);
            String requestId = parts[0];
            String sourceProxy = parts[1];
            String sourceServer = parts[2];
            UUID requesterId = UUID.fromString(parts[3]);
            String requesterName = parts[4];
            UUID targetId = UUID.fromString(parts[5]);
            String targetName = parts[6];
            TeleportRequest.Type type = TeleportRequest.Type.valueOf(parts[7]);
            long expiresAt = Long.parseLong(parts[8]);
            boolean bypassToggle = Boolean.parseBoolean(parts[9]);
            Player target = Bukkit.getPlayer(targetId);
            // The expiry set by the sending server is compared against this server's clock.
            if (target == null || !target.isOnline() || expiresAt <= System.currentTimeMillis()) {
                // target may be null here; sendRequestResult then relays through any online
                // player.
                sendRequestResult(target, requestId, sourceProxy, sourceServer, requesterId, targetId, targetName, "NOT_FOUND");
                return;
            }
            if (!settings.isTpaEnabled(targetId) && !bypassToggle) {
                sendRequestResult(target, requestId, sourceProxy, sourceServer, requesterId, targetId, targetName, "DISABLED");
                return;
            }
            long now = System.currentTimeMillis();
            TeleportRequest request = new TeleportRequest(requesterId, requesterName, targetId, targetName,
                    type, now, expiresAt, requestId, sourceProxy, sourceServer, true);
            // Stored with network = true so cleanupExpired does not drop it for its requester
            // being absent from this server.
            incoming.computeIfAbsent(targetId, ignored -> new LinkedHashMap<>()).put(requesterId, request);
            notifyReceived(target, requesterName, type);
            // The requester is only told the request was sent once this OK comes back.
            sendRequestResult(target, requestId, sourceProxy, sourceServer, requesterId, targetId, targetName, "OK");
        } catch (RuntimeException ignored) { }
    }

    private void sendRequestResult(Player carrier, String requestId, String sourceProxy, String sourceServer,
                                   UUID requesterId, UUID targetId, String targetName, String status) {
        // Without a carrier, any online player can relay the plugin message
        Player actual = carrier != null ? carrier : Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        // With no bridge or no online player, no result is sent.
        if (bridge != null && actual != null) {
            bridge.sendFeature(actual, "TPA_REQUEST_RESULT", BridgePayload.of(requestId, sourceProxy, sourceServer,
                    requesterId.toString(), targetId.toString(), targetName, status));
        }
    }

    /**
     * Handles the answer to a TPA_REQUEST sent from here. A blank target id is read as null.
     * Results for request ids no longer tracked, or for a requester who is not online, are ignored
     * and leave any entry until it expires.
     */
    private void handleNetworkRequestResult(String payload) {
        try {
            String[] parts = BridgePayload.read(payload, 5);
            String requestId = parts[0];
            UUID requesterId = UUID.fromString(parts[1]);
            UUID targetId = parts[2].isBlank() ? null : UUID.fromString(parts[2]);
            String targetName = parts[3];
            String status = parts[4];
            OutgoingNetworkRequest outgoing = outgoingNetwork.get(requestId);
            Player requester = Bukkit.getPlayer(requesterId);
            if (outgoing == null || requester == null || !requester.isOnline()) return;
            if ("OK".equalsIgnoreCase(status)) {
                // Records the target id and name reported back; the entry then waits for a resolve
                // result or expiry.
                outgoingNetwork.put(requestId, outgoing.withTarget(targetId, targetName));
                notifySent(requester, targetName, outgoing.type());
            } else {
                // Any status other than OK ends the request; only DISABLED gets its own message,
                // every other status reads as not found.
                outgoingNetwork.remove(requestId);
                if ("DISABLED".equalsIgnoreCase(status)) {
                    messages.sendPlayer(requester, "teleportation.requests-disabled", Map.of("player", targetName));
                } else {
                    messages.sendPlayer(requester, "teleportation.player-not-found", Map.of("player", targetName));
                }
            }
        } catch (RuntimeException ignored) { }
    }

    /**
     * Takes a request off the target's list for accepting or denying. With no name it succeeds
     * only if exactly one request waits, and with several it returns their names so the player can
     * pick. With a name it takes the oldest request whose requester name matches, ignoring case. A
     * found request is removed, so it resolves only once.
     */
    public ResolveResult resolve(Player target, String requesterName) {
        cleanupExpired();
        LinkedHashMap<UUID, TeleportRequest> map = incoming.get(target.getUniqueId());
        if (map == null || map.isEmpty()) return ResolveResult.none();
        if (requesterName == null) {
            if (map.size() != 1) return ResolveResult.multiple(names(map.values()));
            TeleportRequest request = map.values().iterator().next();
            remove(request);
            return ResolveResult.found(request);
        }
        TeleportRequest request = map.values().stream()
                .filter(r -> r.requesterName().equalsIgnoreCase(requesterName))
                .findFirst().orElse(null);
        if (request == null) return ResolveResult.none();
        remove(request);
        return ResolveResult.found(request);
    }

    /**
     * Only network requests are reported back; the message carries the source proxy and server
     * recorded when the request arrived.
     */
    public void resolveNetwork(Player target, TeleportRequest request, boolean accepted) {
        if (bridge != null && request.network()) {
            bridge.sendFeature(target, "TPA_RESOLVE", BridgePayload.of(request.requestId(), request.sourceProxy(),
                    request.sourceServer(), request.requester().toString(), request.target().toString(),
                    request.type().name(), Boolean.toString(accepted), request.targetName()));
        }
    }

    /**
     * Final answer for an outgoing request. The entry is removed before the online check, so it is
     * cleared even when the requester has left.
     */
    private void handleNetworkResolveResult(String payload) {
        try {
            String[] parts = BridgePayload.read(payload, 5);
            String requestId = parts[0];
            UUID requesterId = UUID.fromString(parts[1]);
            String targetName = parts[3];
            String status = parts[4];
            OutgoingNetworkRequest outgoing = outgoingNetwork.remove(requestId);
            Player requester = Bukkit.getPlayer(requesterId);
            if (requester == null || !requester.isOnline()) return;
            if ("ACCEPTED".equalsIgnoreCase(status)) {
                messages.sendPlayer(requester, "teleportation.accepted-by", Map.of("player", targetName));
            } else if ("DENIED".equalsIgnoreCase(status)) {
                messages.sendPlayer(requester, "teleportation.denied-by", Map.of("player", targetName));
            } else if ("CROSS_PROXY_UNSUPPORTED".equalsIgnoreCase(status)) {
                messages.sendPlayer(requester, "teleportation.network-cross-proxy-unavailable");
            } else if ("CONNECT_FAILED".equalsIgnoreCase(status)) {
                messages.sendPlayer(requester, "teleportation.network-connect-failed");
            } else {
                // Any status not listed above is shown as the requester being offline.
                messages.sendPlayer(requester, "teleportation.requester-offline");
            }
        } catch (RuntimeException ignored) { }
    }

    /**
     * Reads the moving player from field 1 and the destination from field 2. The handoff stays
     * valid for 15 seconds and is tried at once in case both players are already online; otherwise
     * handleJoin retries it.
     */
    private void handleHandoff(String payload) {
        try {
            String[] parts = BridgePayload.read(payload, 6);
            UUID movingId = UUID.fromString(parts[1]);
            UUID destinationId = UUID.fromString(parts[2]);
            PendingHandoff handoff = new PendingHandoff(movingId, destinationId, System.currentTimeMillis() + 15_000L);
            pendingHandoffs.put(movingId, handoff);
            completeHandoff(handoff);
        } catch (RuntimeException ignored) { }
    }

    public void handleJoin(Player player) {
        PendingHandoff handoff = pendingHandoffs.get(player.getUniqueId());
        if (handoff == null) return;
        // Runs one tick later, after the join handling has returned.
        Bukkit.getScheduler().runTaskLater(plugin, () -> completeHandoff(handoff), 1L);
    }

    private void completeHandoff(PendingHandoff handoff) {
        // Expired handoffs are dropped without moving anyone.
        if (handoff.expiresAt() <= System.currentTimeMillis()) {
            pendingHandoffs.remove(handoff.moving());
            return;
        }
        Player moving = Bukkit.getPlayer(handoff.moving());
        Player destination = Bukkit.getPlayer(handoff.destination());
        // If either player is missing the handoff is kept for a later join, until it expires.
        if (moving == null || destination == null || !moving.isOnline() || !destination.isOnline()) return;
        pendingHandoffs.remove(handoff.moving());
        // The destination's position is captured when the warmup begins.
        warmups.begin(moving, destination.getLocation().clone());
    }

    /**
     * Withdraws every pending request by this requester: local ones from every target's list and
     * network ones, sending TPA_CANCEL where the requester is online. Returns how many were
     * removed; a network request is counted even when no cancel could be sent, and no expiry
     * cleanup runs first, so lapsed requests still count.
     */
    public int cancelOutgoing(UUID requester) {
        int count = 0;
        Iterator<Map.Entry<UUID, LinkedHashMap<UUID, TeleportRequest>>> it = incoming.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            if (entry.getValue().remove(requester) != null) count++;
            // Empty inner maps are removed so incoming only holds targets with pending requests.
            if (entry.getValue().isEmpty()) it.remove();
        }
        var outgoingIt = outgoingNetwork.entrySet().iterator();
        while (outgoingIt.hasNext()) {
            OutgoingNetworkRequest outgoing = outgoingIt.next().getValue();
            if (!outgoing.requester().equals(requester)) continue;
            Player carrier = Bukkit.getPlayer(requester);
            if (carrier != null && bridge != null) {
                bridge.sendFeature(carrier, "TPA_CANCEL", BridgePayload.of(outgoing.requestId(),
                        outgoing.targetName(), requester.toString()));
            }
            outgoingIt.remove();
            count++;
        }
        return count;
    }

    /**
     * Reads the request id and requester id from the first two fields and removes a request only
     * when both match, so a newer request from the same requester is not removed by a stale
     * cancel.
     */
    private void handleRemoteCancel(String payload) {
        try {
            String[] parts = BridgePayload.read(payload, 2);
            String requestId = parts[0];
            UUID requesterId = UUID.fromString(parts[1]);
            var it = incoming.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                TeleportRequest request = entry.getValue().get(requesterId);
                if (request != null && request.requestId().equals(requestId)) entry.getValue().remove(requesterId);
                if (entry.getValue().isEmpty()) it.remove();
            }
        } catch (RuntimeException ignored) { }
    }

    /**
     * Local names come first, then the names the bridge reports; the set drops exact duplicates
     * but keeps names that differ only in case.
     */
    public Collection<String> networkPlayerNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName());
        if (bridge != null) {
            for (NetworkBridgeService.NetworkPlayerPresence presence : bridge.networkPlayers()) names.add(presence.name());
        }
        return names;
    }

    /**
     * Forgets a player: drops requests waiting for them, withdraws theirs through cancelOutgoing,
     * and clears their cooldown and any handoff in which they are the moving player.
     */
    public void removePlayer(UUID uuid) {
        incoming.remove(uuid);
        cancelOutgoing(uuid);
        lastRequest.remove(uuid);
        pendingHandoffs.remove(uuid);
    }

    /**
     * Drops all state without sending any cancel over the bridge; close() calls it after the
     * listeners are closed.
     */
    public void clear() {
        incoming.clear();
        lastRequest.clear();
        outgoingNetwork.clear();
        pendingHandoffs.clear();
    }

    /**
     * Deletes by target and requester ids and drops the target's map once it is empty.
     */
    private void remove(TeleportRequest request) {
        LinkedHashMap<UUID, TeleportRequest> map = incoming.get(request.target());
        if (map == null) return;
        map.remove(request.requester());
        if (map.isEmpty()) incoming.remove(request.target());
    }

    private void cleanupExpired() {
        // One timestamp serves all three maps, so they lapse against the same moment.
        long now = System.currentTimeMillis();
        var it = incoming.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            // Local requests also lapse once their requester has left this server
            entry.getValue().values().removeIf(r -> r.expiresAt() <= now || (!r.network() && Bukkit.getPlayer(r.requester()) == null));
            if (entry.getValue().isEmpty()) it.remove();
        }
        // Outgoing requests and handoffs lapse by time only.
        outgoingNetwork.values().removeIf(request -> request.expiresAt() <= now);
        pendingHandoffs.values().removeIf(handoff -> handoff.expiresAt() <= now);
    }

    /**
     * Names are de-duplicated and sorted ignoring case: requests from bob and Alice give "Alice,
     * bob"; no requests give an empty string.
     */
    private String names(Collection<TeleportRequest> requests) {
        return requests.stream().map(TeleportRequest::requesterName).distinct().sorted(String.CASE_INSENSITIVE_ORDER)
                .reduce((a, b) -> a + ", " + b).orElse("");
    }

    /**
     * The message key follows the type: tpa for TO_TARGET, tpahere for the other type.
     */
    private void notifySent(Player requester, String targetName, TeleportRequest.Type type) {
        messages.sendPlayer(requester, type == TeleportRequest.Type.TO_TARGET
                        ? "teleportation.tpa-sent" : "teleportation.tpahere-sent",
                Map.of("player", targetName));
    }

    private void notifyReceived(Player target, String requesterName, TeleportRequest.Type type) {
        messages.sendPlayer(target, type == TeleportRequest.Type.TO_TARGET
                        ? "teleportation.tpa-received" : "teleportation.tpahere-received",
                Map.of("player", requesterName));
    }

    /**
     * Each listener is closed on its own, so one failing close does not stop the rest.
     */
    @Override public void close() {
        for (AutoCloseable subscription : subscriptions) {
            try { subscription.close(); } catch (Exception ignored) { }
        }
        subscriptions.clear();
        clear();
    }

    /**
     * Has one of three shapes: none, multiple with a names list, or found with the request.
     */
    public record ResolveResult(TeleportRequest request, boolean multiple, String names) {
        static ResolveResult none() { return new ResolveResult(null, false, ""); }
        static ResolveResult multiple(String names) { return new ResolveResult(null, true, names); }
        static ResolveResult found(TeleportRequest request) { return new ResolveResult(request, false, ""); }
    }

    /**
     * expiresAt is fixed when the request is sent and is the same value passed to the target's
     * server.
     */
    private record OutgoingNetworkRequest(String requestId, UUID requester, String requesterName, String targetName,
                                          UUID targetId, TeleportRequest.Type type, long expiresAt) {
        OutgoingNetworkRequest withTarget(UUID targetId, String targetName) {
            return new OutgoingNetworkRequest(requestId, requester, requesterName, targetName, targetId, type, expiresAt);
        }
    }

    /**
     * expiresAt is 15 seconds after the handoff message arrived.
     */
    private record PendingHandoff(UUID moving, UUID destination, long expiresAt) { }
}
