/*
 * Sends JSON POST requests to the web panel backend and hands back the response bodies as futures.
 * Every public call goes through authenticatedPost, which first waits for a single registration
 * call that sends the server id and secret unsigned. It then sends the real request signed with
 * HMAC-SHA256 over the timestamp, nonce, method, path and body. Registration also measures how far
 * the backend's clock is from the local one, and later signed timestamps add that offset. reload
 * swaps the settings and HTTP client and clears the enrollment state, so the next call registers
 * again.
 */
package vrx.nexcore.webpanel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.main;
import vrx.nexcore.webpanel.console.ConsoleEntry;

public final class WebPanelClient {
    private final main plugin;
    /**
     * Volatile because reload replaces settings and client while completion stages of earlier
     * requests may read them on other threads.
     */
    private volatile WebPanelSettings settings;
    private volatile HttpClient client;
    private final SecureRandom random = new SecureRandom();
    private final Object enrollmentLock = new Object();
    /**
     * Becomes true only after a registration response arrives with a 2xx status; it is read
     * without the lock as a fast path.
     */
    private volatile boolean enrolled;
    /**
     * Holds the in-flight registration so concurrent callers share it; it is set back to null when
     * registration fails so a later call retries.
     */
    private volatile CompletableFuture<Void> enrollmentFuture;
    /**
     * Milliseconds to add to the local clock to get backend time; it stays 0 until a registration
     * response carries a parsable serverTime.
     */
    private volatile long backendClockOffsetMillis;

    public WebPanelClient(main plugin, WebPanelSettings settings) {
        this.plugin = plugin;
        reload(settings);
    }

    /**
     * Clearing enrolled and enrollmentFuture makes the next authenticated call register again
     * against the new settings, and the offset is re-measured then.
     */
    public void reload(WebPanelSettings settings) {
        this.settings = settings;
        this.client = HttpClient.newBuilder().connectTimeout(settings.requestTimeout()).build();
        this.enrolled = false;
        this.enrollmentFuture = null;
        this.backendClockOffsetMillis = 0L;
    }

    public CompletableFuture<SessionResult> createSession(UUID uuid, String name, String permissions) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("uuid", uuid.toString()); body.put("username", name); body.put("serverId", settings.serverId());
        // The requested lifetime is clamped to at least 60 seconds: a 30-second setting is sent as
        // 60, and a 900-second one stays 900.
        body.put("permissions", permissions); body.put("expiresInSeconds", Math.max(60L, settings.sessionLifetime().toSeconds()));
        return authenticatedPost("/api/v1/server/panel/sessions", WebPanelJson.object(body)).thenApply(json -> {
            // Fields are looked up by name in the flattened response; none of them is checked
            // before the record is built.
            Map<String, String> m = WebPanelJson.flatObject(json); return new SessionResult(m.get("sessionId"), m.get("url"), m.get("expiresAt"));
        });
    }

    public CompletableFuture<Boolean> verifyCode(UUID uuid, String code) {
        Map<String, Object> b = new LinkedHashMap<>(); b.put("uuid", uuid.toString()); b.put("serverId", settings.serverId()); b.put("code", code);
        // Only a verified value equal to "true", in any case, gives true; a missing field or any
        // other value gives false.
        return authenticatedPost("/api/v1/server/panel/verify", WebPanelJson.object(b)).thenApply(j -> "true".equalsIgnoreCase(WebPanelJson.flatObject(j).get("verified")));
    }

    public CompletableFuture<String> createRecoveryCodes(UUID uuid, String username, String permissions) {
        Map<String, Object> b = new LinkedHashMap<>(); b.put("uuid", uuid.toString()); b.put("username", username); b.put("permissions", permissions); b.put("serverId", settings.serverId());
        // The response JSON is returned unparsed, and the caller picks out the fields it needs.
        return authenticatedPost("/api/v1/server/panel/recovery", WebPanelJson.object(b));
    }

    /**
     * Builds the whole status document by string concatenation; each string value goes through
     * WebPanelJson.quote and numbers and booleans are written raw.
     */
    public CompletableFuture<Void> heartbeat(int onlinePlayers, int maxPlayers, String minecraftVersion, String platform, String nexcoreVersion, int enabledModules, Map<String, String> plugins, SystemPanelService.Snapshot system) {
        StringBuilder pluginsJson = new StringBuilder("[");
        boolean firstPlugin = true;
        // The first-element flag puts commas only between entries, so an empty plugin map yields
        // [].
        for (Map.Entry<String, String> entry : plugins.entrySet()) { if (!firstPlugin) pluginsJson.append(','); firstPlugin = false; pluginsJson.append("{\"name\":").append(WebPanelJson.quote(entry.getKey())).append(",\"version\":").append(WebPanelJson.quote(entry.getValue())).append('}'); }
        pluginsJson.append(']');
        StringBuilder modulesJson = new StringBuilder("[");
        boolean firstModule = true;
        // loaded and enabled are appended as bare JSON booleans, not quoted strings.
        for (SystemPanelService.ModuleState module : system.modules()) { if (!firstModule) modulesJson.append(','); firstModule = false; modulesJson.append("{\"id\":").append(WebPanelJson.quote(module.id())).append(",\"name\":").append(WebPanelJson.quote(module.name())).append(",\"loaded\":").append(module.loaded()).append(",\"enabled\":").append(module.enabled()).append('}'); }
        modulesJson.append(']');
        StringBuilder integrationsJson = new StringBuilder("{");
        boolean firstIntegration = true;
        for (Map.Entry<String, String> entry : system.integrations().entrySet()) { if (!firstIntegration) integrationsJson.append(','); firstIntegration = false; integrationsJson.append(WebPanelJson.quote(entry.getKey())).append(':').append(WebPanelJson.quote(entry.getValue())); }
        integrationsJson.append('}');
        DatabaseManager.DatabaseMetrics db = system.database();
        // tps and mspt use Locale.ROOT so the decimal separator is a dot on every default locale,
        // e.g. 19.987 becomes 19.99. economyTotal is sent as a quoted plain string, and null when
        // absent. A negative account count is sent as null.
        String status = "{\"onlinePlayers\":" + onlinePlayers + ",\"maxPlayers\":" + maxPlayers
                + ",\"minecraftVersion\":" + WebPanelJson.quote(minecraftVersion)
                + ",\"platform\":" + WebPanelJson.quote(platform)
                + ",\"nexcoreVersion\":" + WebPanelJson.quote(nexcoreVersion)
                + ",\"enabledModules\":" + enabledModules
                + ",\"totalModules\":" + system.modules().size()
                + ",\"serverName\":" + WebPanelJson.quote(settings.serverName())
                + ",\"networkId\":" + WebPanelJson.quote(settings.networkId())
                + ",\"tps\":" + String.format(Locale.ROOT, "%.2f", system.tps())
                + ",\"mspt\":" + String.format(Locale.ROOT, "%.2f", system.mspt())
                + ",\"cpuLoad\":" + system.cpuLoad()
                + ",\"memoryUsedBytes\":" + system.memoryUsedBytes()
                + ",\"memoryMaxBytes\":" + system.memoryMaxBytes()
                + ",\"averagePing\":" + system.averagePing()
                + ",\"javaVersion\":" + WebPanelJson.quote(system.javaVersion())
                + ",\"operatingSystem\":" + WebPanelJson.quote(system.operatingSystem())
                + ",\"uptimeMillis\":" + system.uptimeMillis()
                + ",\"databaseLatencyMs\":" + system.databaseLatencyMs()
                + ",\"economyTotal\":" + (system.economyTotal() == null ? "null" : WebPanelJson.quote(system.economyTotal().toPlainString()))
                + ",\"economyAccounts\":" + (system.economyAccountCount() < 0L ? "null" : Long.toString(system.economyAccountCount()))
                + ",\"maintenanceActive\":" + system.maintenanceActive()
                + ",\"maintenanceDescription\":" + WebPanelJson.quote(system.maintenanceDescription())
                + ",\"databaseConnected\":" + db.connected()
                + ",\"databaseType\":" + WebPanelJson.quote(db.storageType())
                + ",\"databaseActiveTasks\":" + db.activeTasks()
                + ",\"databaseQueuedOperations\":" + db.queuedTasks()
                + ",\"databaseActiveConnections\":" + db.activeConnections()
                + ",\"databaseIdleConnections\":" + db.idleConnections()
                + ",\"databaseTotalConnections\":" + db.totalConnections()
                + ",\"databaseWaitingThreads\":" + db.waitingThreads()
                + ",\"modules\":" + modulesJson
                + ",\"integrations\":" + integrationsJson
                + ",\"plugins\":" + pluginsJson + "}";
        // revision is the raw local wall-clock time in milliseconds, without the backend clock
        // offset applied.
        String body = "{\"revision\":" + System.currentTimeMillis() + ",\"status\":" + status + "}";
        // The response body is discarded; callers only learn success or failure.
        return authenticatedPost("/api/v1/server/state", body).thenApply(ignored -> null);
    }

    /**
     * The future yields the backend's latestSequence, or 0 when that field is missing or not a
     * number.
     */
    public CompletableFuture<Long> pushConsole(List<ConsoleEntry> entries, boolean reset) {
        StringBuilder list = new StringBuilder("[");
        boolean first = true;
        for (ConsoleEntry entry : entries) {
            if (!first) list.append(',');
            first = false;
            list.append('{')
                    .append("\"sequence\":").append(entry.sequence()).append(',')
                    .append("\"timestamp\":").append(entry.timestamp()).append(',')
                    .append("\"level\":").append(WebPanelJson.quote(entry.level().name())).append(',')
                    .append("\"category\":").append(WebPanelJson.quote(entry.category())).append(',')
                    .append("\"logger\":").append(WebPanelJson.quote(entry.logger())).append(',')
                    .append("\"message\":").append(WebPanelJson.quote(entry.message())).append(',')
                    .append("\"stackTrace\":").append(WebPanelJson.quote(entry.stackTrace() == null ? "" : entry.stackTrace())).append(',')
                    .append("\"stackFrames\":").append(entry.stackFrames())
                    .append('}');
        }
        list.append(']');
        String body = "{\"reset\":" + reset + ",\"entries\":" + list + "}";
        return authenticatedPost("/api/v1/server/console/push", body).thenApply(json -> {
            String latest = WebPanelJson.flatObject(json).get("latestSequence");
            // For example, "latestSequence":"42" gives 42, while a missing field or "abc" gives 0.
            try { return latest == null ? 0L : Long.parseLong(latest); } catch (NumberFormatException ignored) { return 0L; }
        });
    }

    public CompletableFuture<WebPanelChange> nextChange() {
        return authenticatedPost("/api/v1/server/changes/next", "{}").thenApply(json -> {
            Map<String, String> flat = WebPanelJson.flatObject(json);
            // A response with empty set to "true" completes with null, meaning no change is
            // queued, so callers must handle a null result.
            if ("true".equalsIgnoreCase(flat.get("empty"))) return null;
            return WebPanelChange.fromJson(json);
        });
    }

    public CompletableFuture<WebPanelChange> nextConsoleChange() {
        return authenticatedPost("/api/v1/server/changes/next-console", "{}").thenApply(json -> {
            Map<String, String> flat = WebPanelJson.flatObject(json);
            // Same null-for-empty rule as nextChange, but polling the separate console change
            // queue.
            if ("true".equalsIgnoreCase(flat.get("empty"))) return null;
            return WebPanelChange.fromJson(json);
        });
    }

    public CompletableFuture<WebPanelReadRequest> nextReadRequest() {
        return authenticatedPost("/api/v1/server/reads/next", "{}").thenApply(json -> {
            Map<String, String> flat = WebPanelJson.flatObject(json);
            // Completes with null when the backend reports an empty read queue.
            if ("true".equalsIgnoreCase(flat.get("empty"))) return null;
            return WebPanelReadRequest.fromJson(json);
        });
    }

    public CompletableFuture<Void> ackReadRequest(String requestId, boolean success, String resultJson, String error) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("id", requestId); b.put("success", success);
        // A null result or error is sent as an empty string rather than omitted.
        b.put("result", resultJson == null ? "" : resultJson);
        b.put("error", error == null ? "" : error);
        return authenticatedPost("/api/v1/server/reads/ack", WebPanelJson.object(b)).thenApply(ignored -> null);
    }

    public CompletableFuture<Void> ackChange(String changeId, boolean success, String result) {
        Map<String, Object> b = new LinkedHashMap<>(); b.put("id", changeId); b.put("success", success); b.put("result", result == null ? "" : result);
        return authenticatedPost("/api/v1/server/changes/ack", WebPanelJson.object(b)).thenApply(ignored -> null);
    }

    private CompletableFuture<String> authenticatedPost(String path, String body) {
        // If registration fails, this future fails too and the signed request is never sent.
        return ensureEnrolled().thenCompose(ignored -> signedPost(path, body));
    }

    private CompletableFuture<Void> ensureEnrolled() {
        // Double-checked: a cheap unlocked read first, then a recheck under the lock in case
        // another thread finished registering meanwhile.
        if (enrolled) return CompletableFuture.completedFuture(null);
        synchronized (enrollmentLock) {
            if (enrolled) return CompletableFuture.completedFuture(null);
            // Only an unfinished future is shared; a finished one, whether it succeeded or failed,
            // falls through and a fresh registration starts.
            if (enrollmentFuture != null && !enrollmentFuture.isDone()) return enrollmentFuture;
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("serverId", settings.serverId());
            // Registration goes through plainPost without a signature and carries the secret
            // itself in the body.
            body.put("serverSecret", settings.serverSecret());
            body.put("displayName", settings.serverName());
            body.put("networkId", settings.networkId());
            body.put("pluginVersion", plugin.getDescription().getVersion());
            String json = WebPanelJson.object(body);
            // The start time is taken before sending so the round trip's midpoint can be
            // estimated.
            long requestStartedAt = System.currentTimeMillis();
            enrollmentFuture = plainPost("/api/v1/server/register", json).thenAccept(response -> {
                long responseReceivedAt = System.currentTimeMillis();
                Map<String, String> responseFields = WebPanelJson.flatObject(response);
                String serverTimeValue = responseFields.get("serverTime");
                if (serverTimeValue != null && !serverTimeValue.isBlank()) {
                    try {
                        long backendTime = Long.parseLong(serverTimeValue);
                        // Example: request at 1000, response at 1200, midpoint 1100; a backend
                        // time of 6100 gives an offset of +5000, which reaches the 5000 ms warning
                        // threshold.
                        long localMidpoint = requestStartedAt + ((responseReceivedAt - requestStartedAt) / 2L);
                        backendClockOffsetMillis = backendTime - localMidpoint;
                        long absoluteOffset = Math.abs(backendClockOffsetMillis);
                        if (absoluteOffset >= 5_000L) {
                            plugin.getLogger().warning("Web panel clock differs from this Minecraft server by "
                                    + backendClockOffsetMillis + " ms. Signed requests will use the synchronized backend clock.");
                        }
                    } catch (NumberFormatException ignored) {
                        // An unparsable serverTime resets the offset to 0; a missing or blank one
                        // leaves the current offset untouched.
                        backendClockOffsetMillis = 0L;
                    }
                }
                // Reached only after a 2xx registration response, whether or not serverTime was
                // usable.
                enrolled = true;
            }).whenComplete((ignored, error) -> {
                if (error != null) {
                    // Cleared under the lock so a concurrent ensureEnrolled sees either the failed
                    // future or null, and in both cases starts a new attempt.
                    synchronized (enrollmentLock) { enrollmentFuture = null; }
                }
            });
            // The returned future finishes only after enrolled has been set or the failure
            // handling has run.
            return enrollmentFuture;
        }
    }

    private CompletableFuture<String> plainPost(String path, String body) {
        try {
            URI uri = settings.backendUri().resolve(path);
            HttpRequest request = HttpRequest.newBuilder(uri).timeout(settings.requestTimeout())
                    .header("Content-Type", "application/json").header("User-Agent", "NexCore/" + plugin.getDescription().getVersion())
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
            // Building errors, such as a bad URI, are caught below and returned as a failed future
            // instead of being thrown to the caller.
            return send(request);
        } catch (Exception exception) { return CompletableFuture.failedFuture(exception); }
    }

    private CompletableFuture<String> signedPost(String path, String body) {
        try {
            // The timestamp is local time plus the measured backend offset; 16 random bytes become
            // a 32-character hex nonce.
            long ts = System.currentTimeMillis() + backendClockOffsetMillis; byte[] nonceBytes = new byte[16]; random.nextBytes(nonceBytes); String nonce = HexFormat.of().formatHex(nonceBytes);
            // The signed payload is timestamp, nonce, POST, path and body joined by newlines. The
            // same body string is then sent unchanged, so the signature covers the exact bytes
            // transmitted.
            String payload = ts + "\n" + nonce + "\nPOST\n" + path + "\n" + body; String sig = hmac(payload, settings.serverSecret());
            URI uri = settings.backendUri().resolve(path);
            HttpRequest req = HttpRequest.newBuilder(uri).timeout(settings.requestTimeout()).header("Content-Type", "application/json")
                    .header("X-NexCore-Server", settings.serverId()).header("X-NexCore-Timestamp", Long.toString(ts)).header("X-NexCore-Nonce", nonce).header("X-NexCore-Signature", sig)
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
            return send(req);
        } catch (Exception e) { return CompletableFuture.failedFuture(e); }
    }

    /**
     * Any status outside 200 to 299 becomes a failed future whose message includes the status code
     * and the response body.
     */
    private CompletableFuture<String> send(HttpRequest request) {
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).thenCompose(response -> {
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return CompletableFuture.failedFuture(new IllegalStateException("Web panel backend returned HTTP " + response.statusCode() + ": " + response.body()));
            }
            return CompletableFuture.completedFuture(response.body());
        });
    }

    private static String hmac(String value, String secret) throws Exception {
        // The key is the UTF-8 bytes of the secret; the result is the 32-byte digest as 64
        // lowercase hex characters.
        Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    public record SessionResult(String sessionId, String url, String expiresAt) {}
}
