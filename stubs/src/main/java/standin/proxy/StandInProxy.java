// Stand-in for the NexCoreBridge proxy plug-in, the maker's program: the proxy the stand-in servers' bridges talk to.
package standin.proxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import vrx.nexcore.network.protocol.BridgeMessageCodec;
import vrx.nexcore.network.protocol.BridgePayload;

/**
 * A proxy on 127.0.0.1 with the NexCoreBridge plug-in: answers HELLO with WELCOME, keeps which player is on which
 * server, relays feature messages to the server they are addressed to (or all), answers player-list and server-selector
 * requests, and moves players between servers (a join on the other, then a quit on the first, as BungeeCord does).
 */
public final class StandInProxy implements AutoCloseable {
    public static final String PROXY_ID = "standin-proxy";
    private static final String VERSION = "standin";
    private static final String PLATFORM = "StandIn";

    private final String channel;
    private final ServerSocket listener;
    private final Map<String, Backend> backends = new LinkedHashMap<>();
    private final Map<UUID, Presence> players = new LinkedHashMap<>();
    private final Map<UUID, String> moving = new HashMap<>();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(
            runnable -> ProxyLink.daemon(runnable, "Proxy heartbeat"));
    private long generation;
    private volatile boolean open = true;

    private StandInProxy(int port, String channel) throws IOException {
        this.channel = channel;
        this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ProxyLink.daemon(this::acceptLoop, "Proxy listener").start();
        ticker.scheduleAtFixedRate(this::pushAll, 1, 1, TimeUnit.SECONDS);
    }

    /** Listens on 127.0.0.1:port (0 picks a free one) for backends, relaying bridge messages on the given channel. */
    public static StandInProxy start(int port, String channel) throws IOException {
        return new StandInProxy(port, channel);
    }

    public int port() {
        return listener.getLocalPort();
    }

    /** The ids of the servers connected now. */
    public synchronized List<String> servers() {
        return backends.values().stream().map(Backend::id).toList();
    }

    private void acceptLoop() {
        while (open) {
            try {
                Socket socket = listener.accept();
                socket.setTcpNoDelay(true);
                ProxyLink.daemon(() -> serve(socket), "Proxy backend").start();
            } catch (IOException exception) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Backend backend = null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            if (!in.readUTF().equals("SERVER")) {
                return;
            }
            backend = new Backend(in.readUTF(), new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
            synchronized (this) {
                backends.put(key(backend.id), backend);
            }
            while (open) {
                String kind = in.readUTF();
                if (kind.equals("PLAYERS")) {
                    int max = in.readInt();
                    Map<UUID, Member> online = new LinkedHashMap<>();
                    for (int i = in.readInt(); i > 0; i--) {
                        String[] entry = in.readUTF().split(" ");
                        online.put(UUID.fromString(entry[1]), new Member(entry[0], UUID.fromString(entry[1]), Boolean.parseBoolean(entry[2])));
                    }
                    players(backend, max, online);
                } else if (kind.equals("MSG")) {
                    String carrier = in.readUTF();
                    String on = in.readUTF();
                    byte[] message = in.readNBytes(in.readInt());
                    Optional<BridgeMessageCodec.Message> decoded = BridgeMessageCodec.decode(message);
                    try {
                        if (on.equalsIgnoreCase(channel) && decoded.isPresent()) {
                            handle(backend, carrier, decoded.get().action(), decoded.get().payload());
                        }
                    } catch (IllegalArgumentException malformed) {
                        // A malformed payload is dropped, like the bridge does.
                    }
                } else {
                    return;
                }
            }
        } catch (IOException | RuntimeException exception) {
            // The backend went away; it leaves the network below.
        } finally {
            if (backend != null) {
                synchronized (this) {
                    backends.remove(key(backend.id), backend);
                    Backend gone = backend;
                    players.values().removeIf(presence -> presence.server().equalsIgnoreCase(gone.id));
                }
            }
        }
    }

    /** A backend's players changed: arrivals get their server-switch notice, leavers not on another server leave the network. */
    private synchronized void players(Backend backend, int max, Map<UUID, Member> online) {
        backend.maxPlayers = max;
        long now = System.currentTimeMillis();
        Map<UUID, Member> before = backend.online;
        for (Member member : online.values()) {
            if (before.containsKey(member.uuid())) {
                continue;
            }
            Presence last = players.get(member.uuid());
            String previous = last == null || last.server().equalsIgnoreCase(backend.id) ? "" : last.server();
            players.put(member.uuid(), new Presence(member.name(), backend.id, last == null ? 1 : last.version() + 1, now));
            backend.online = online;
            if (moving.remove(member.uuid()) != null && !previous.isEmpty() && backends.containsKey(key(previous))) {
                // Arrived: the proxy drops the connection to the server the player came from.
                frame(backends.get(key(previous)), "LINE", "quit " + member.name());
            }
            send(backend, member.uuid(), "PRESENTATION_SERVER_SWITCH",
                    BridgePayload.of(member.uuid().toString(), member.name(), previous, backend.id));
        }
        for (UUID left : before.keySet()) {
            Presence presence = players.get(left);
            if (!online.containsKey(left) && presence != null && presence.server().equalsIgnoreCase(backend.id)) {
                players.remove(left);
            }
        }
        backend.online = online;
        backend.version++;
        pushAll();
    }

    /** Every backend hears the server statuses and the player list (also the heartbeat that keeps bridges connected). */
    private synchronized void pushAll() {
        backends.values().forEach(backend -> {
            statuses(backend, null);
            playerList(backend, null);
        });
    }

    private void statuses(Backend to, UUID carrier) {
        long now = System.currentTimeMillis();
        for (Backend server : backends.values()) {
            send(to, carrier, "SERVER_SELECTOR_STATUS", BridgePayload.of(server.id, "true", Integer.toString(server.online.size()),
                    Integer.toString(server.maxPlayers), "false", Long.toString(server.version), Long.toString(now)));
        }
    }

    private void playerList(Backend to, UUID carrier) {
        String snapshot = Long.toString(++generation);
        players.forEach((uuid, presence) -> send(to, carrier, "NETWORK_PLAYER_STATUS", BridgePayload.of(uuid.toString(),
                presence.name(), presence.server(), PROXY_ID, Long.toString(presence.version()),
                Long.toString(presence.updatedAt()), snapshot)));
        send(to, carrier, "NETWORK_PLAYER_SNAPSHOT_END", BridgePayload.of(snapshot));
    }

    private synchronized void handle(Backend from, String carrierName, String action, String payload) {
        UUID carrier = from.online.values().stream().filter(member -> member.name().equals(carrierName))
                .map(Member::uuid).findFirst().orElse(null);
        String[] p;
        switch (action.toUpperCase(Locale.ROOT)) {
            case "HELLO" -> send(from, carrier, "WELCOME", BridgePayload.of("3", VERSION, PLATFORM, PROXY_ID, from.id));
            case "SERVER_SELECTOR_STATUS_REQUEST" -> statuses(from, carrier);
            case "NETWORK_PLAYERS_REQUEST" -> playerList(from, carrier);
            case "SERVER_SELECTOR_CONNECT" -> {
                p = BridgePayload.read(payload, 3);
                UUID player = UUID.fromString(p[0]);
                Backend target = backends.get(key(p[1]));
                Presence presence = players.get(player);
                String reason = target == null ? "SERVER_NOT_FOUND" : presence == null ? "NOT_FOUND"
                        : presence.server().equalsIgnoreCase(target.id) ? "ALREADY_CONNECTED" : "OK";
                send(from, player, "SERVER_SELECTOR_CONNECT_RESULT", BridgePayload.of(p[0], p[1], Boolean.toString(reason.equals("OK")), reason));
                if (reason.equals("OK")) {
                    move(player, target);
                }
            }
            case "PRIVATE_MESSAGE_REQUEST" -> {
                p = BridgePayload.read(payload, 6);
                Map.Entry<UUID, Presence> target = named(p[4]);
                if (target == null) {
                    send(from, carrier, "PRIVATE_MESSAGE_RESULT", BridgePayload.of(p[0], p[1], "", p[4], p[4], p[5], "NOT_FOUND", ""));
                } else {
                    send(backendOf(target.getKey()), target.getKey(), "PRIVATE_MESSAGE_DELIVER", BridgePayload.of(p[0], PROXY_ID, from.id,
                            p[1], p[2], p[3], target.getKey().toString(), target.getValue().name(), p[5]));
                }
            }
            case "PRIVATE_MESSAGE_DELIVERY_RESULT" -> {
                p = BridgePayload.read(payload, 12);
                UUID sender = UUID.fromString(p[3]);
                send(backendOf(sender), sender, "PRIVATE_MESSAGE_RESULT", BridgePayload.of(p[0], p[3], p[5], p[6], p[7], p[8], p[9], p[11]));
                if (p[9].equalsIgnoreCase("OK")) {
                    broadcast("PRIVATE_MESSAGE_SPY", BridgePayload.of(p[4], p[10], p[6], p[7], p[8], p[11]));
                }
            }
            case "PRIVATE_MESSAGE_SPY", "PERSISTENT_DATA_CHANGED" -> broadcast(action, payload);
            case "STAFF_CHAT_SEND" -> broadcast("STAFF_CHAT_DELIVER", payload);
            case "TPA_REQUEST" -> {
                p = BridgePayload.read(payload, 7);
                Map.Entry<UUID, Presence> target = named(p[3]);
                if (target == null) {
                    send(from, carrier, "TPA_REQUEST_RESULT", BridgePayload.of(p[0], p[1], "", p[3], "NOT_FOUND"));
                } else {
                    send(backendOf(target.getKey()), target.getKey(), "TPA_DELIVER", BridgePayload.of(p[0], PROXY_ID, from.id,
                            p[1], p[2], target.getKey().toString(), target.getValue().name(), p[4], p[5], p[6]));
                }
            }
            case "TPA_REQUEST_RESULT" -> {
                p = BridgePayload.read(payload, 7);
                UUID requester = UUID.fromString(p[3]);
                send(backendOf(requester), requester, "TPA_REQUEST_RESULT", BridgePayload.of(p[0], p[3], p[4], p[5], p[6]));
            }
            case "TPA_RESOLVE" -> {
                p = BridgePayload.read(payload, 8);
                UUID requester = UUID.fromString(p[3]);
                UUID target = UUID.fromString(p[4]);
                boolean accepted = Boolean.parseBoolean(p[6]);
                if (!players.containsKey(requester)) {
                    return;
                }
                send(backendOf(requester), requester, "TPA_RESOLVE_RESULT", BridgePayload.of(p[0], p[3], p[4], p[7], accepted ? "ACCEPTED" : "DENIED"));
                if (accepted && players.containsKey(target)) {
                    boolean toTarget = p[5].equals("TO_TARGET");
                    UUID mover = toTarget ? requester : target;
                    UUID destination = toTarget ? target : requester;
                    Backend there = backendOf(destination);
                    send(there, destination, "TPA_HANDOFF", BridgePayload.of(p[0], mover.toString(), destination.toString(), p[5],
                            players.get(mover).server(), there.id));
                    if (!players.get(mover).server().equalsIgnoreCase(there.id)) {
                        move(mover, there);
                    }
                }
            }
            case "TPA_CANCEL" -> {
                p = BridgePayload.read(payload, 3);
                Map.Entry<UUID, Presence> target = named(p[1]);
                if (target != null) {
                    send(backendOf(target.getKey()), target.getKey(), "TPA_CANCEL", BridgePayload.of(p[0], p[2]));
                }
            }
            case "NETWORK_KICK_REQUEST" -> {
                p = BridgePayload.read(payload, 5);
                Map.Entry<UUID, Presence> target = named(p[2]);
                if (target != null) {
                    frame(backendOf(target.getKey()), "KICK", target.getValue().name(), p[4]);
                }
                send(from, carrier, "NETWORK_KICK_RESULT", BridgePayload.of(p[0], p[1], target == null ? p[2] : target.getValue().name(),
                        p[3], target == null ? "NOT_FOUND" : "OK"));
            }
            case "PLAYER_TRANSFER_REQUEST" -> {
                p = BridgePayload.read(payload, 4);
                UUID player = UUID.fromString(p[1]);
                Backend target = backends.get(key(p[2]));
                String result = !players.containsKey(player) ? "NOT_FOUND" : target == null ? "SERVER_NOT_FOUND" : "OK";
                send(from, carrier, "PLAYER_TRANSFER_RESULT", BridgePayload.of(p[0], p[1], p[2], p[3], result));
                if (result.equals("OK") && !players.get(player).server().equalsIgnoreCase(target.id)) {
                    move(player, target);
                }
            }
            default -> {
                // Not a NexCoreBridge feature: nothing to relay.
            }
        }
    }

    /** A player joins the other server, keeping their op status, and leaves the first once arrived (refused: stays). */
    private void move(UUID player, Backend target) {
        Backend source = backendOf(player);
        Member member = source == null ? null : source.online.get(player);
        if (member == null) {
            return;
        }
        moving.put(player, target.id);
        frame(target, "LINE", "join " + member.name() + (member.op() ? " op" : ""));
    }

    private Map.Entry<UUID, Presence> named(String name) {
        return players.entrySet().stream().filter(entry -> entry.getValue().name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private Backend backendOf(UUID player) {
        Presence presence = players.get(player);
        return presence == null ? null : backends.get(key(presence.server()));
    }

    private void broadcast(String action, String payload) {
        backends.values().forEach(backend -> send(backend, null, action, payload));
    }

    /** A plugin message to a backend, carried by the given player when on it, else by anyone there (none: dropped). */
    private void send(Backend to, UUID carrier, String action, String payload) {
        if (to == null) {
            return;
        }
        Member via = carrier != null && to.online.containsKey(carrier) ? to.online.get(carrier)
                : to.online.values().stream().findFirst().orElse(null);
        if (via == null) {
            return;
        }
        byte[] message = BridgeMessageCodec.encode(action, payload);
        synchronized (to.out) {
            try {
                to.out.writeUTF("MSG");
                to.out.writeUTF(via.name());
                to.out.writeUTF(channel);
                to.out.writeInt(message.length);
                to.out.write(message);
                to.out.flush();
            } catch (IOException ignored) {
                // The backend is going away.
            }
        }
    }

    private void frame(Backend to, String kind, String... fields) {
        synchronized (to.out) {
            try {
                to.out.writeUTF(kind);
                for (String field : fields) {
                    to.out.writeUTF(field);
                }
                to.out.flush();
            } catch (IOException ignored) {
                // The backend is going away.
            }
        }
    }

    private static String key(String id) {
        return id.toLowerCase(Locale.ROOT);
    }

    @Override
    public void close() {
        open = false;
        ticker.shutdownNow();
        try {
            listener.close();
        } catch (IOException ignored) {
            // Closing is best effort.
        }
    }

    private static final class Backend {
        private final String id;
        private final DataOutputStream out;
        private Map<UUID, Member> online = new LinkedHashMap<>();
        private int maxPlayers;
        private long version;

        private Backend(String id, DataOutputStream out) {
            this.id = id;
            this.out = out;
        }

        private String id() {
            return id;
        }
    }

    private record Member(String name, UUID uuid, boolean op) {
    }

    private record Presence(String name, String server, long version, long updatedAt) {
    }
}
