// Stand-in for the NexCore web-panel backend (the maker's server): the /api/v1/server/ protocol NexCore's WebPanelClient speaks.
package standin.panel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Keeps what servers send (registrations, heartbeats, console lines, acks and results), hands out the changes and reads queued
 * through {@link #queueChange} / {@link #queueRead}, creates panel sessions whose access code its session page shows, and
 * refuses signed calls whose HMAC, timestamp or nonce is wrong. {@link #main} runs it by hand beside the stand-in server.
 */
public final class StandInPanelBackend implements AutoCloseable {
    private static final String API = "/api/v1/server/";
    private static final long MAX_SKEW_MILLIS = 300_000L;
    private static final int MAX_BODY = 16 * 1024 * 1024;
    private static final int MAX_CONSOLE = 5000;

    /** What a server said when it registered. */
    public record Registration(String serverId, String displayName, String networkId, String pluginVersion, Instant registeredAt) {
    }

    /** A server's answer to a queued change or read: result for changes, result JSON and error for reads. */
    public record Ack(String id, Map<String, String> request, boolean success, String result, String error) {
    }

    /** A panel session; the access code is what the session page shows the browser. */
    public record Session(String sessionId, String serverId, UUID uuid, String username, String permissions, String code,
                          String url, Instant expiresAt, boolean verified) {
    }

    private static final class Server {
        private final String secret;
        private Registration registration;
        private Map<String, Object> status = Map.of();
        private long revision;
        private int heartbeats;
        private final List<Map<String, Object>> console = new ArrayList<>();
        private long latestSequence;
        private final ArrayDeque<Map<String, String>> changes = new ArrayDeque<>();
        private final ArrayDeque<Map<String, String>> consoleChanges = new ArrayDeque<>();
        private final ArrayDeque<Map<String, String>> reads = new ArrayDeque<>();
        private final Map<String, Map<String, String>> taken = new LinkedHashMap<>();

        private Server(String secret) {
            this.secret = secret;
        }
    }

    private static final class Refused extends RuntimeException {
        private final int status;

        private Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService executor;
    private final String url;
    private final PrintStream log;
    private final Map<String, Server> servers = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, List<String>> recoveryPages = new LinkedHashMap<>();
    private final Map<String, Long> nonces = new LinkedHashMap<>();
    private final Map<String, Ack> acks = new LinkedHashMap<>();
    private long ids;

    private StandInPanelBackend(int port, PrintStream log) throws IOException {
        this.log = log;
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Panel stand-in");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        this.url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts on 127.0.0.1 at the port (0 picks a free one); events are printed to log when it is not null. */
    public static StandInPanelBackend start(int port, PrintStream log) throws IOException {
        return new StandInPanelBackend(port, log);
    }

    /** Runs by hand: {@code java standin.panel.StandInPanelBackend [port]}, then lines "change {json}", "read {json}", "status", "stop". */
    public static void main(String[] args) throws IOException {
        try (StandInPanelBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787, System.out)) {
            System.out.println("NexCore web-panel stand-in at " + backend.url() + " (settings.yml web-panel.backend-url)");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
                try {
                    String[] words = line.strip().split("\\s+", 2);
                    String serverId = backend.registrations().stream().reduce((a, b) -> b).map(Registration::serverId).orElse("");
                    switch (words[0]) {
                        case "change" -> System.out.println("queued " + backend.queueChange(serverId, strings(words[1])));
                        case "read" -> System.out.println("queued " + backend.queueRead(serverId, strings(words[1])));
                        case "status" -> System.out.println(backend.statusPage());
                        default -> System.out.println("lines: change {json} | read {json} | status | stop");
                    }
                } catch (RuntimeException exception) {
                    System.out.println("refused: " + exception.getMessage());
                }
            }
        }
    }

    private static Map<String, String> strings(String json) {
        Map<String, String> fields = new LinkedHashMap<>();
        StandInPanelJson.object(json).forEach((key, value) -> fields.put(key, value instanceof BigDecimal number ? number.toPlainString() : String.valueOf(value)));
        return fields;
    }

    public String url() {
        return url;
    }

    public synchronized List<Registration> registrations() {
        return servers.values().stream().map(server -> server.registration).toList();
    }

    /** The status object of the server's last heartbeat (numbers as BigDecimal, nested lists and maps), empty before one. */
    public synchronized Map<String, Object> status(String serverId) {
        return server(serverId).status;
    }

    public synchronized int heartbeats(String serverId) {
        return server(serverId).heartbeats;
    }

    /** The console entries the server pushed, in sequence order. */
    public synchronized List<Map<String, Object>> console(String serverId) {
        return List.copyOf(server(serverId).console);
    }

    /** Queues a change (flat fields, "action" required) for the server; console actions go to the console queue. Returns its id. */
    public synchronized String queueChange(String serverId, Map<String, String> fields) {
        String action = Objects.requireNonNull(fields.get("action"), "action");
        Server server = server(serverId);
        return queue(action.toUpperCase().startsWith("CONSOLE_") ? server.consoleChanges : server.changes, fields);
    }

    /** Queues a read request (flat fields, "type" required) for the server. Returns its id. */
    public synchronized String queueRead(String serverId, Map<String, String> fields) {
        Objects.requireNonNull(fields.get("type"), "type");
        return queue(server(serverId).reads, fields);
    }

    /** Waits for the server's ack of a queued change or read; null when none came in time. */
    public synchronized Ack awaitAck(String id, Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (!acks.containsKey(id)) {
            long left = deadline - System.nanoTime();
            if (left <= 0) return null;
            wait(Math.max(1L, left / 1_000_000L));
        }
        return acks.get(id);
    }

    public synchronized List<Session> sessions() {
        return List.copyOf(sessions.values());
    }

    @Override
    public void close() {
        http.stop(0);
        executor.shutdownNow();
    }

    private Server server(String serverId) {
        Server server = servers.get(serverId);
        if (server == null) throw new IllegalArgumentException("No server registered as '" + serverId + "'");
        return server;
    }

    private String queue(ArrayDeque<Map<String, String>> queue, Map<String, String> fields) {
        String id = "q" + (++ids);
        Map<String, String> item = new LinkedHashMap<>(fields);
        item.put("id", id);
        queue.add(item);
        return id;
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            byte[] raw = exchange.getRequestBody().readNBytes(MAX_BODY + 1);
            int status = 200;
            String reply;
            String type = "application/json";
            try {
                if (raw.length > MAX_BODY) throw new Refused(413, "request too large");
                if (exchange.getRequestMethod().equals("GET")) {
                    type = "text/html; charset=utf-8";
                    reply = page(path);
                } else if (!exchange.getRequestMethod().equals("POST")) {
                    throw new Refused(405, "method not allowed");
                } else {
                    String body = new String(raw, StandardCharsets.UTF_8);
                    synchronized (this) {
                        reply = path.equals(API + "register") ? register(StandInPanelJson.object(body))
                                : signed(authenticate(exchange, path, body), path, StandInPanelJson.object(body));
                    }
                }
            } catch (Refused refused) {
                print("refused " + path + ": " + refused.getMessage());
                status = refused.status;
                reply = StandInPanelJson.write(Map.of("error", refused.getMessage()));
            } catch (IllegalArgumentException exception) {
                print("refused " + path + ": " + exception.getMessage());
                status = 400;
                reply = StandInPanelJson.write(Map.of("error", String.valueOf(exception.getMessage())));
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private String register(Map<String, Object> body) {
        String serverId = text(body, "serverId");
        String secret = text(body, "serverSecret");
        if (!serverId.matches("[A-Za-z0-9_-]{1,64}")) throw new Refused(400, "serverId must be 1-64 letters, digits, '_' or '-'");
        if (secret.length() < 32) throw new Refused(400, "serverSecret must have at least 32 characters");
        Server server = servers.get(serverId);
        if (server != null && !server.secret.equals(secret)) throw new Refused(409, "serverId is registered with another secret");
        if (server == null) servers.put(serverId, server = new Server(secret));
        server.registration = new Registration(serverId, optional(body, "displayName"), optional(body, "networkId"),
                optional(body, "pluginVersion"), Instant.now());
        print("registered " + serverId + " (" + server.registration.displayName() + ", NexCore " + server.registration.pluginVersion() + ")");
        return StandInPanelJson.write(Map.of("registered", true, "serverId", serverId, "serverTime", System.currentTimeMillis()));
    }

    /** Checks X-NexCore-* headers: a registered server, a fresh timestamp, an unused nonce and the HMAC; returns the server id. */
    private String authenticate(HttpExchange exchange, String path, String body) {
        String serverId = exchange.getRequestHeaders().getFirst("X-NexCore-Server");
        String timestamp = exchange.getRequestHeaders().getFirst("X-NexCore-Timestamp");
        String nonce = exchange.getRequestHeaders().getFirst("X-NexCore-Nonce");
        String signature = exchange.getRequestHeaders().getFirst("X-NexCore-Signature");
        Server server = serverId == null ? null : servers.get(serverId);
        if (server == null) throw new Refused(401, "unknown server");
        long now = System.currentTimeMillis();
        long sent;
        try {
            sent = Long.parseLong(String.valueOf(timestamp));
        } catch (NumberFormatException exception) {
            throw new Refused(401, "missing timestamp");
        }
        if (Math.abs(now - sent) > MAX_SKEW_MILLIS) throw new Refused(401, "timestamp outside the allowed window");
        if (nonce == null || !nonce.matches("[0-9a-fA-F]{16,128}")) throw new Refused(401, "missing nonce");
        String expected = hmac(server.secret, timestamp + "\n" + nonce + "\n" + exchange.getRequestMethod() + "\n" + path + "\n" + body);
        if (signature == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                signature.toLowerCase().getBytes(StandardCharsets.UTF_8))) {
            throw new Refused(401, "bad signature");
        }
        nonces.values().removeIf(seen -> now - seen > 2 * MAX_SKEW_MILLIS);
        if (nonces.putIfAbsent(serverId + ":" + nonce.toLowerCase(), now) != null) throw new Refused(401, "nonce already used");
        return serverId;
    }

    private String signed(String serverId, String path, Map<String, Object> body) {
        Server server = servers.get(serverId);
        return switch (path.substring(API.length())) {
            case "state" -> heartbeat(server, body);
            case "console/push" -> consolePush(server, body);
            case "changes/next" -> next(server, server.changes);
            case "changes/next-console" -> next(server, server.consoleChanges);
            case "reads/next" -> next(server, server.reads);
            case "changes/ack", "reads/ack" -> ack(server, body);
            case "panel/sessions" -> createSession(serverId, body);
            case "panel/verify" -> verify(serverId, body);
            case "panel/recovery" -> recovery(serverId, body);
            default -> throw new Refused(404, "unknown endpoint " + path);
        };
    }

    @SuppressWarnings("unchecked")
    private String heartbeat(Server server, Map<String, Object> body) {
        if (!(body.get("status") instanceof Map<?, ?> status)) throw new Refused(400, "status object required");
        long revision = number(body, "revision");
        if (revision < server.revision) throw new Refused(409, "state revision " + revision + " is older than " + server.revision);
        server.revision = revision;
        server.status = (Map<String, Object>) status;
        server.heartbeats++;
        return StandInPanelJson.write(Map.of("accepted", true, "revision", revision, "heartbeats", server.heartbeats));
    }

    @SuppressWarnings("unchecked")
    private String consolePush(Server server, Map<String, Object> body) {
        if (!(body.get("entries") instanceof List<?> entries)) throw new Refused(400, "entries array required");
        if (Boolean.TRUE.equals(body.get("reset"))) {
            server.console.clear();
            server.latestSequence = 0L;
        }
        for (Object value : entries) {
            if (!(value instanceof Map<?, ?> entry)) throw new Refused(400, "console entries must be objects");
            long sequence = number((Map<String, Object>) entry, "sequence");
            if (sequence <= server.latestSequence) continue;
            server.console.add((Map<String, Object>) entry);
            server.latestSequence = sequence;
        }
        if (server.console.size() > MAX_CONSOLE) server.console.subList(0, server.console.size() - MAX_CONSOLE).clear();
        return StandInPanelJson.write(Map.of("latestSequence", server.latestSequence, "stored", server.console.size()));
    }

    private String next(Server server, ArrayDeque<Map<String, String>> queue) {
        Map<String, String> item = queue.poll();
        if (item == null) return StandInPanelJson.write(Map.of("empty", true));
        server.taken.put(item.get("id"), item);
        return StandInPanelJson.write(item);
    }

    private String ack(Server server, Map<String, Object> body) {
        String id = text(body, "id");
        Map<String, String> request = server.taken.remove(id);
        if (request == null) throw new Refused(404, "no change or read '" + id + "' is waiting for an ack");
        Ack ack = new Ack(id, request, Boolean.TRUE.equals(body.get("success")), optional(body, "result"), optional(body, "error"));
        acks.put(id, ack);
        notifyAll();
        String what = request.containsKey("action") ? request.get("action") : request.get("type");
        print("ack " + id + " " + what + (ack.success() ? " ok: " + ack.result() : " refused: " + ack.result() + ack.error()));
        return StandInPanelJson.write(Map.of("acknowledged", true, "id", id));
    }

    private String createSession(String serverId, Map<String, Object> body) {
        sameServer(serverId, body);
        UUID uuid = uuid(body);
        long seconds = Math.min(86_400L, Math.max(60L, number(body, "expiresInSeconds")));
        String sessionId = token(16);
        String code = String.format("%06d", random.nextInt(1_000_000));
        Session session = new Session(sessionId, serverId, uuid, text(body, "username"), optional(body, "permissions"), code,
                url + "/panel/session/" + sessionId, Instant.now().plusSeconds(seconds), false);
        sessions.put(sessionId, session);
        print("session " + sessionId + " for " + session.username() + ": " + session.url());
        return StandInPanelJson.write(Map.of("sessionId", sessionId, "url", session.url(), "expiresAt", session.expiresAt().toString()));
    }

    /** The code verifies the player's own open session on this server, once. */
    private String verify(String serverId, Map<String, Object> body) {
        sameServer(serverId, body);
        UUID uuid = uuid(body);
        String code = text(body, "code");
        Session match = sessions.values().stream().filter(session -> session.serverId().equals(serverId) && session.uuid().equals(uuid)
                && !session.verified() && session.expiresAt().isAfter(Instant.now()) && session.code().equals(code)).findFirst().orElse(null);
        if (match != null) {
            sessions.put(match.sessionId(), new Session(match.sessionId(), serverId, uuid, match.username(), match.permissions(), code,
                    match.url(), match.expiresAt(), true));
        }
        print("verify " + uuid + " code " + code + ": " + (match != null));
        return StandInPanelJson.write(Map.of("verified", match != null));
    }

    private String recovery(String serverId, Map<String, Object> body) {
        sameServer(serverId, body);
        String owner = serverId + ":" + uuid(body);
        List<String> codes = new ArrayList<>(List.of(owner, text(body, "username")));
        for (int i = 0; i < 8; i++) codes.add(token(4).toUpperCase());
        recoveryPages.values().removeIf(page -> page.getFirst().equals(owner));
        String token = token(16);
        recoveryPages.put(token, codes);
        return StandInPanelJson.write(Map.of("url", url + "/panel/recovery/" + token));
    }

    private synchronized String page(String path) {
        if (path.equals("/")) return "<pre>" + statusPage() + "</pre>";
        if (path.startsWith("/panel/session/") && sessions.get(path.substring(15)) instanceof Session session) {
            if (session.verified()) return "<p>Verified: the NexCore panel is open for " + session.username() + ".</p>";
            if (session.expiresAt().isBefore(Instant.now())) return "<p>This session has expired.</p>";
            return "<p>NexCore web panel for " + session.username() + ": type <b>/access " + session.code()
                    + "</b> in Minecraft to continue (valid until " + session.expiresAt() + ").</p>";
        }
        if (path.startsWith("/panel/recovery/") && recoveryPages.get(path.substring(16)) instanceof List<String> codes) {
            return "<p>Recovery codes for " + codes.get(1) + ":</p><pre>" + String.join("\n", codes.subList(2, codes.size())) + "</pre>";
        }
        throw new Refused(404, "not found");
    }

    private synchronized String statusPage() {
        StringBuilder out = new StringBuilder();
        servers.values().forEach(server -> out.append(server.registration).append("\n  heartbeats ").append(server.heartbeats)
                .append(", players ").append(server.status.get("onlinePlayers")).append('/').append(server.status.get("maxPlayers"))
                .append(", console lines ").append(server.console.size()).append(", queued ")
                .append(server.changes.size() + server.consoleChanges.size()).append(" changes, ").append(server.reads.size())
                .append(" reads\n").append(server.console.subList(Math.max(0, server.console.size() - 10), server.console.size()).stream()
                        .map(entry -> "  console: " + entry.get("message") + "\n").collect(Collectors.joining())));
        acks.values().forEach(ack -> out.append(ack).append('\n'));
        return out.isEmpty() ? "no server registered yet" : out.toString();
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private void sameServer(String serverId, Map<String, Object> body) {
        if (!serverId.equals(body.get("serverId"))) throw new Refused(403, "serverId does not match the signing server");
    }

    private static UUID uuid(Map<String, Object> body) {
        try {
            return UUID.fromString(text(body, "uuid"));
        } catch (IllegalArgumentException exception) {
            throw new Refused(400, "uuid must be a UUID");
        }
    }

    private static String text(Map<String, Object> body, String key) {
        if (!(body.get(key) instanceof String value) || value.isBlank()) throw new Refused(400, key + " required");
        return value;
    }

    private static String optional(Map<String, Object> body, String key) {
        return body.get(key) instanceof String value ? value : "";
    }

    private static long number(Map<String, Object> body, String key) {
        if (!(body.get(key) instanceof BigDecimal value)) throw new Refused(400, key + " must be a number");
        return value.longValue();
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static String hmac(String secret, String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private void print(String event) {
        if (log != null) log.println("[panel] " + event);
    }
}
