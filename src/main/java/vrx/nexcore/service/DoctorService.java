/*
 * Builds a plugin health report by running checks in a fixed order over the platform, database
 * metrics, modules, hooks, the network bridge, the data folder, config files, storage and
 * plugin.yml, then sends the result to a command sender. report() adds each result to a list as a
 * Check record, counts warnings and failures, derives a score and an overall status, and returns
 * an unmodifiable Report. run() calls report() and maps each check to a message key sent through
 * the plugin's MessageService. All data comes from the plugin given to the constructor and is read
 * anew on every report() call.
 */
package vrx.nexcore.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.hook.HookAdapter;
import vrx.nexcore.main;
import vrx.nexcore.network.NetworkBridgeService;
import vrx.nexcore.platform.ServerVersionCompatibility;

public final class DoctorService {
    private final main plugin;

    public DoctorService(main plugin) { this.plugin = plugin; }

    /**
     * The order in which checks are added here is the order run() displays them in.
     */
    public Report report() {
        List<Check> checks = new ArrayList<>();
        // The metrics object is fetched once here and reused by every database check and by the
        // storage backend check.
        DatabaseManager.DatabaseMetrics metrics = plugin.getDatabaseManager().metrics();

        // System checks.
        checks.add(Check.ok(Category.SYSTEM, "Platform", plugin.getPlatformService().getName()
            + (plugin.getPlatformService().isPaper() ? " (optional Paper adapter)" : " (Spigot fallback)")));
        checks.add(Check.ok(Category.SYSTEM, "Minecraft version", ServerVersionCompatibility.minecraftVersion(Bukkit.getServer()) + " (verified 1.20 - 26.2)"));

        // Database checks.
        checks.add(metrics.connected()
            ? Check.ok(Category.DATABASE, "Database", metrics.storageType() + " connected")
            : Check.fail(Category.DATABASE, "Database", "not connected", "Verify storage.yml credentials and database availability."));
        // These are tiered thresholds: 100 or more queued tasks is a FAIL, 25 to 99 is a WARN, and
        // below 25 is OK. For example, 30 queued tasks gives a WARN reading "30 queued task(s)".
        if (metrics.queuedTasks() >= 100) {
            checks.add(Check.fail(Category.DATABASE, "DB queue", metrics.queuedTasks() + " queued task(s)",
                "Investigate slow queries and database latency before increasing pool sizes."));
        } else if (metrics.queuedTasks() >= 25) {
            checks.add(Check.warn(Category.DATABASE, "DB queue", metrics.queuedTasks() + " queued task(s)",
                "Check slow queries, network latency and Hikari pool saturation."));
        } else {
            checks.add(Check.ok(Category.DATABASE, "DB queue", metrics.queuedTasks() + " queued, " + metrics.activeTasks() + " active"));
        }
        // Waiting threads take precedence over the other pool checks. Otherwise a total of zero or
        // more prints pool counts, and a negative total is reported as direct SQLite mode with no
        // pool.
        if (metrics.waitingThreads() > 0) {
            checks.add(Check.warn(Category.DATABASE, "DB pool", metrics.waitingThreads() + " thread(s) waiting; "
                + metrics.activeConnections() + "/" + metrics.totalConnections() + " connection(s) active",
                "Check query latency first; increase maximum-pool-size only when the database can handle it."));
        } else if (metrics.totalConnections() >= 0) {
            checks.add(Check.ok(Category.DATABASE, "DB pool", metrics.activeConnections() + " active, "
                + metrics.idleConnections() + " idle, " + metrics.totalConnections() + " total"));
        } else {
            checks.add(Check.ok(Category.DATABASE, "DB pool", "direct SQLite connection mode"));
        }
        checks.add(Check.ok(Category.DATABASE, "DB executor", metrics.completedTasks() + " task(s) completed since startup"));
        checks.add(Check.ok(Category.DATABASE, "Player cache", metrics.cachedPlayers() + " cached player record(s)"));
        // Zero registered flush participants only warns. It never fails.
        checks.add(metrics.flushParticipants() > 0
            ? Check.ok(Category.DATABASE, "Persistence flush", metrics.flushParticipants() + " participant(s) registered")
            : Check.warn(Category.DATABASE, "Persistence flush", "no participants registered",
                "Enable persistence-backed modules before relying on shutdown flush diagnostics."));

        // Module checks.
        int enabled = plugin.getModuleManager().getEnabledModuleCount();
        int total = plugin.getModuleManager().getModules().size();
        checks.add(enabled > 0 ? Check.ok(Category.MODULES, "Modules", enabled + "/" + total + " enabled")
            : Check.warn(Category.MODULES, "Modules", "no modules enabled", "Enable the NexCore modules required by this server."));
        // This counts modules that the configuration marks enabled but whose isEnabled() returns
        // false.
        long moduleProblems = plugin.getModuleManager().getModules().stream()
            .filter(m -> plugin.getModuleManager().isConfiguredEnabled(m.getId()) && !m.isEnabled()).count();
        checks.add(moduleProblems == 0
            ? Check.ok(Category.MODULES, "Module state", "configured modules are active")
            : Check.warn(Category.MODULES, "Module state", moduleProblems + " configured module(s) are not active",
                "Check console startup errors and module dependency/conflict diagnostics."));

        // Integration checks.
        long hooks = plugin.getHookManager().adapters().stream().filter(HookAdapter::isAvailable).count();
        // This check is always OK, even when no hooks are available. It only reports the ratio.
        checks.add(Check.ok(Category.SYSTEM, "Integrations", hooks + "/" + plugin.getHookManager().adapters().size() + " optional hooks active"));

        NetworkBridgeService bridge = plugin.getNetworkBridgeService();
        // With no bridge service, no bridge checks are added at all.
        if (bridge != null) {
            NetworkBridgeService.BridgeDiagnostics diagnostic = bridge.diagnostics();
            // The connected branch adds seven checks, from NexCoreBridge through Network identity.
            if (diagnostic.connected()) {
                checks.add(Check.ok(Category.SYSTEM, "NexCoreBridge", diagnostic.platformName()
                    + " connected via " + diagnostic.proxyId()
                    + " (bridge " + safe(diagnostic.bridgeVersion())
                    + ", protocol v" + diagnostic.negotiatedProtocol()
                    + ", server " + diagnostic.resolvedServerId() + ")"));
                // It warns only when the negotiated protocol is below the local one. For example,
                // negotiated 2 with local 3 gives a WARN, while 3 with local 3 is OK.
                checks.add(diagnostic.negotiatedProtocol() >= diagnostic.localProtocol()
                    ? Check.ok(Category.SYSTEM, "Bridge protocol", "v" + diagnostic.negotiatedProtocol() + " negotiated")
                    : Check.warn(Category.SYSTEM, "Bridge protocol",
                        "v" + diagnostic.negotiatedProtocol() + " negotiated; NexCore supports v" + diagnostic.localProtocol(),
                        "Update NexCoreBridge so both sides support the current network feature protocol."));
                checks.add(Check.ok(Category.SYSTEM, "Bridge heartbeat", formatAge(diagnostic.lastSeenAgeMillis()) + " ago"));
                checks.add(Check.ok(Category.SYSTEM, "Network snapshot", diagnostic.freshServers() + " server(s), "
                    + diagnostic.trackedPlayers() + " player(s) tracked"));
                // Any pending connect request warns, however long it has been pending. The
                // 15-second wording is advice only and is not measured here.
                if (diagnostic.pendingConnects() > 0) {
                    checks.add(Check.warn(Category.SYSTEM, "Bridge requests", diagnostic.pendingConnects()
                        + " server connect request(s) pending",
                        "If this persists for more than 15 seconds, verify proxy connectivity and the nexcore:bridge plugin channel."));
                } else {
                    checks.add(Check.ok(Category.SYSTEM, "Bridge requests", "no server connect requests pending"));
                }
                checks.add(diagnostic.malformedMessages() == 0
                    ? Check.ok(Category.SYSTEM, "Bridge transport", diagnostic.inboundMessages()
                        + " message(s) received; no malformed payloads")
                    : Check.warn(Category.SYSTEM, "Bridge transport", diagnostic.malformedMessages()
                        + " malformed envelope/payload event(s); " + diagnostic.inboundMessages()
                        + " valid envelope(s) received",
                        "Verify that every proxy uses the matching NexCoreBridge version and that no other plugin writes to the bridge channel."));
                // A configured id of "local", in any case, is shown as the resolved id. Any other
                // value is shown as configured.
                String identity = diagnostic.configuredServerId().equalsIgnoreCase("local")
                    ? "auto-resolved to " + diagnostic.resolvedServerId()
                    : diagnostic.configuredServerId();
                checks.add(Check.ok(Category.SYSTEM, "Network identity", diagnostic.networkId() + " / " + identity));
            } else if (diagnostic.enabled()) {
                // Enabled but disconnected is still OK, because the Bukkit fallback keeps working.
                checks.add(Check.ok(Category.SYSTEM, "NexCoreBridge", "not connected; Bukkit/Spigot fallback remains active"));
                // A negative age means no message was ever seen, so the heartbeat warning appears
                // only after earlier contact.
                if (diagnostic.lastSeenAgeMillis() >= 0) {
                    checks.add(Check.warn(Category.SYSTEM, "Bridge heartbeat", "last message "
                        + formatAge(diagnostic.lastSeenAgeMillis()) + " ago",
                        "Verify NexCoreBridge is running on the proxy and that the plugin channel matches '"
                            + diagnostic.channel() + "'."));
                }
            } else {
                checks.add(Check.ok(Category.SYSTEM, "NexCoreBridge", "network integration disabled in config.yml"));
            }
        }

        // Filesystem checks.
        File dataFolder = plugin.getDataFolder();
        // All three conditions are required: the folder exists, is readable and is writable.
        checks.add(dataFolder.exists() && dataFolder.canRead() && dataFolder.canWrite()
            ? Check.ok(Category.SYSTEM, "Data folder", "read/write access available")
            : Check.fail(Category.SYSTEM, "Data folder", "missing read/write access",
                "Correct filesystem ownership/permissions for the NexCore data folder."));
        boolean configHealthy = true;
        // View() is called on every managed file. The first RuntimeException stops the loop and
        // marks the configuration unhealthy, so the check cannot name which file failed.
        try {
            for (ConfigFile configFile : ConfigFile.values()) plugin.getConfigService().view(configFile);
        } catch (RuntimeException ex) {
            configHealthy = false;
        }
        checks.add(configHealthy
            ? Check.ok(Category.SYSTEM, "Configuration", "all managed YAML files are loaded")
            : Check.fail(Category.SYSTEM, "Configuration", "one or more managed YAML files are unavailable",
                "Run config validation and restore/migrate the invalid YAML file."));

        // Storage strategy checks.
        checks.add(plugin.getDatabaseManager().supportsSharedStorage()
            ? Check.ok(Category.STORAGE, "Network storage", "shared persistence available for multi-server features")
            : Check.warn(Category.STORAGE, "Network storage", "SQLite is local-only; shared network persistence is unavailable",
                "Use MySQL or MariaDB for NexCoreBridge/shared network persistence."));
        checks.add(Check.ok(Category.STORAGE, "Storage backend", metrics.storageType()));

        // Compatibility checks.
        boolean hardPaperDependency = plugin.getDescription().getDepend().stream().anyMatch(name -> name.equalsIgnoreCase("Paper"));
        // A case-insensitive "Paper" entry in the plugin.yml depend list is a FAIL.
        checks.add(!hardPaperDependency
            ? Check.ok(Category.SYSTEM, "Compatibility", "no mandatory Paper dependency declared")
            : Check.fail(Category.SYSTEM, "Compatibility", "plugin.yml declares Paper as a hard dependency",
                "Remove mandatory Paper dependencies from the core plugin."));
        // This OK check is added only when report() runs on the primary thread. Off that thread it
        // is simply absent, and the score is unaffected either way.
        if (Bukkit.isPrimaryThread()) checks.add(Check.ok(Category.SYSTEM, "Doctor execution", "non-blocking checks executed on the primary thread"));

        long warnings = checks.stream().filter(c -> c.level == Level.WARN).count();
        long failures = checks.stream().filter(c -> c.level == Level.FAIL).count();
        // Each warning costs 7 points and each failure 25, with a floor of 0. For example, 2
        // warnings and 1 failure give 100 - 14 - 25 = 61, and 4 failures give 0.
        int score = Math.max(0, 100 - ((int) warnings * 7) - ((int) failures * 25));
        // Any failure makes the status CRITICAL regardless of warnings. Warnings alone give
        // WARNING.
        OverallStatus status = failures > 0 ? OverallStatus.CRITICAL : warnings > 0 ? OverallStatus.WARNING : OverallStatus.HEALTHY;
        // List.copyOf gives an unmodifiable list, so callers cannot change the report's checks.
        return new Report(List.copyOf(checks), warnings, failures, score, status);
    }

    public void run(CommandSender sender) {
        MessageService messages = plugin.getMessageService();
        // A fresh report is built on every call, so the output reflects the metrics at that
        // moment.
        Report report = report();
        messages.send(sender, "doctor.header", Map.of("version", plugin.getDescription().getVersion()));
        for (Check check : report.checks()) {
            // This switch covers every Level constant and picks the entry template for that
            // severity.
            String key = switch (check.level()) { case OK -> "doctor.entry-ok"; case WARN -> "doctor.entry-warn"; case FAIL -> "doctor.entry-fail"; };
            messages.send(sender, key, Map.of("check", check.name(), "detail", check.detail()));
            // Recommendations are printed only for WARN and FAIL checks that carry non-blank text.
            // OK checks always hold an empty string.
            if (check.recommendation() != null && !check.recommendation().isBlank() && check.level() != Level.OK)
                messages.send(sender, "doctor.recommendation", Map.of("recommendation", check.recommendation()));
        }
        // CRITICAL falls through to the "doctor.result-failed" key.
        String result = report.status() == OverallStatus.HEALTHY ? "doctor.result-healthy"
            : report.status() == OverallStatus.WARNING ? "doctor.result-warning" : "doctor.result-failed";
        // The warning and failure counts are passed as long values and the score as an int in the
        // placeholder map.
        messages.send(sender, result, Map.of("warnings", report.warnings(), "failures", report.failures(), "score", report.healthScore()));
    }

    public enum OverallStatus { HEALTHY, WARNING, CRITICAL }
    public enum Level { OK, WARN, FAIL }
    public enum Category { DATABASE, MODULES, STORAGE, SYSTEM }
    /**
     * A Check is one result line. Name and detail are always shown, and recommendation holds the
     * advice text.
     */
    public record Check(Category category, Level level, String name, String detail, String recommendation) {
        /**
         * OK checks carry an empty recommendation rather than null.
         */
        public static Check ok(Category category, String name, String detail) { return new Check(category, Level.OK, name, detail, ""); }
        public static Check warn(Category category, String name, String detail, String recommendation) { return new Check(category, Level.WARN, name, detail, recommendation); }
        public static Check fail(Category category, String name, String detail, String recommendation) { return new Check(category, Level.FAIL, name, detail, recommendation); }
    }
    /**
     * Warnings and failures are counts derived from checks, and healthScore ranges from 0 to 100.
     */
    public record Report(List<Check> checks, long warnings, long failures, int healthScore, OverallStatus status) {}

    private static String safe(String value) {
        // Null and blank values both become "unknown", so the bridge version text is never empty.
        return value == null || value.isBlank() ? "unknown" : value;
    }

    /**
     * Examples: -1 gives "never", 450 gives "450 ms", 42000 gives "42 s", and 125000 gives 125
     * seconds, which is "2m 5s". There is no hour unit, so 2 hours shows as "120m 0s".
     */
    private static String formatAge(long millis) {
        if (millis < 0) return "never";
        if (millis < 1000L) return millis + " ms";
        long seconds = millis / 1000L;
        if (seconds < 60L) return seconds + " s";
        long minutes = seconds / 60L;
        return minutes + "m " + (seconds % 60L) + "s";
    }
}
