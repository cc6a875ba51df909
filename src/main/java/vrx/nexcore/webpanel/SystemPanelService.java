/*
 * Collects server health figures and reports them as one immutable snapshot. Two repeating
 * scheduler tasks, registered by the constructor, keep tick-rate averages and database telemetry
 * in volatile fields. snapshot() reads those cached values together with live ones: memory, CPU,
 * player ping, module states, plugin integrations, maintenance status and uptime. Sentinel values
 * of -1, or null for the economy total, mean a figure is currently unknown.
 */
package vrx.nexcore.webpanel;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.main;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.module.maintenance.MaintenanceModule;
import vrx.nexcore.module.maintenance.MaintenanceScope;

public final class SystemPanelService {
    private final main plugin;
    /**
     * Starts at construction time, so the first tick sample covers the time from construction to
     * the first timer run.
     */
    private volatile long lastSampleNanos = System.nanoTime();
    private volatile double tps = 20.0;
    private volatile double mspt = 50.0;
    private volatile long databaseLatencyMs = -1L;
    private volatile BigDecimal economyTotal;
    private volatile long economyAccountCount = -1L;

    public SystemPanelService(main plugin) {
        this.plugin = plugin;
        // Tick rate is sampled every 20 ticks. Database telemetry runs first after 40 ticks, then
        // every 600 ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, this::sampleTickRate, 20L, 20L);
        Bukkit.getScheduler().runTaskTimer(plugin, () -> refreshDatabaseTelemetry(), 40L, 600L);
    }

    private void sampleTickRate() {
        long now = System.nanoTime();
        // Clamped to at least one nanosecond so the division below can never divide by zero.
        long elapsed = Math.max(1L, now - lastSampleNanos);
        lastSampleNanos = now;
        double seconds = elapsed / 1_000_000_000.0D;
        // A 20-tick window taking 1.25 s gives 20 / 1.25 = 16 TPS. A window shorter than one
        // second would exceed 20, so it is capped.
        double measured = Math.min(20.0D, 20.0D / seconds);
        // Exponential moving average with weight 0.2 on the new sample. With an average of 20 and
        // a measured 16, the result is 20·0.8 + 16·0.2 = 19.2.
        tps = (tps * 0.80D) + (measured * 0.20D);
        // Average milliseconds per tick over the 20-tick window: 1250 ms / 20 = 62.5 ms, smoothed
        // the same way as tps.
        mspt = (mspt * 0.80D) + ((elapsed / 1_000_000.0D / 20.0D) * 0.20D);
    }


    public CompletableFuture<Void> refreshDatabaseTelemetry() {
        DatabaseManager database = plugin.getDatabaseManager();
        // With no usable connection, all database figures are reset to their unknown values and an
        // already-completed future is returned.
        if (database == null || !database.isConnected()) {
            this.databaseLatencyMs = -1L;
            this.economyTotal = null;
            this.economyAccountCount = -1L;
            return CompletableFuture.completedFuture(null);
        }
        // Latency is measured from just before the query is handed to the database manager until
        // its handle callback runs.
        long started = System.nanoTime();
        CompletableFuture<Void> latencyFuture = database.query(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("SELECT 1"); ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        }).handle((ok, error) -> {
            databaseLatencyMs = error == null ? Math.max(0L, (System.nanoTime() - started) / 1_000_000L) : -1L;
            if (error != null) plugin.getLogger().log(Level.FINE, "Web panel database latency probe failed.", error);
            return null;
        });
        CompletableFuture<Void> economyFuture = database.economy().summary().handle((summary, error) -> {
            if (error == null && summary != null) {
                economyTotal = summary.totalBalance();
                economyAccountCount = summary.accountCount();
            } else {
                economyTotal = null;
                economyAccountCount = -1L;
                if (error != null) plugin.getLogger().log(Level.WARNING,
                        "Web panel economy telemetry could not be calculated.", error);
            }
            return null;
        });
        // Completes once both probes have finished. Neither branch passes its error on.
        return CompletableFuture.allOf(latencyFuture, economyFuture);
    }

    public Snapshot snapshot() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long max = runtime.maxMemory();
        double cpu = -1.0D;
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        // CPU stays -1 unless the JVM exposes the com.sun extension of the bean.
        if (bean instanceof com.sun.management.OperatingSystemMXBean os) cpu = os.getProcessCpuLoad();

        int pingTotal = 0;
        int pingCount = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                int value = player.getPing();
                if (value >= 0) { pingTotal += value; pingCount += 1; }
            } catch (RuntimeException ignored) {
                // Players whose ping cannot be read are left out of the average.
            }
        }
        // Pings of 40 and 61 give 101 / 2 = 50.5, which rounds to 51. If no ping could be read,
        // the result is -1.
        int averagePing = pingCount == 0 ? -1 : Math.round((float) pingTotal / pingCount);

        DatabaseManager.DatabaseMetrics db = plugin.getDatabaseManager().metrics();
        List<ModuleState> modules = new ArrayList<>();
        for (NexCoreModule module : plugin.getModuleManager().getModules()) {
            modules.add(new ModuleState(module.getId(), module.getDisplayName(), module.isLoaded(), module.isEnabled()));
        }
        Map<String, String> integrations = new LinkedHashMap<>();
        integrations.put("Vault", integration("Vault"));
        integrations.put("PlaceholderAPI", integration("PlaceholderAPI"));
        integrations.put("LuckPerms", integration("LuckPerms"));
        integrations.put("NexCoreBridge", integration("NexCoreBridge"));

        // Stays "off" unless a module registered as "maintenance" is a MaintenanceModule and is
        // enabled.
        boolean maintenanceActive = false;
        String maintenanceDescription = "off";
        NexCoreModule maintenance = plugin.getModuleManager().getModule("maintenance").orElse(null);
        if (maintenance instanceof MaintenanceModule module && module.isEnabled()) {
            maintenanceActive = module.service().isMaintenanceActive();
            maintenanceDescription = module.service().describe(MaintenanceScope.SERVER);
        }

        // Measured from the JVM start time and clamped so it is never negative.
        long uptime = Math.max(0L, System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().getStartTime());
        // "—" is used when a system property is absent. The module list and integration map are
        // passed as unmodifiable copies.
        return new Snapshot(tps, mspt, cpu, used, max, averagePing,
                System.getProperty("java.version", "—"), System.getProperty("os.name", "—"), uptime,
                databaseLatencyMs, economyTotal, economyAccountCount,
                maintenanceActive, maintenanceDescription,
                db, List.copyOf(modules), Map.copyOf(integrations));
    }

    /**
     * Reports one of three states: missing, present but disabled, or enabled.
     */
    private String integration(String pluginName) {
        Plugin p = Bukkit.getPluginManager().getPlugin(pluginName);
        if (p == null) return "NOT_INSTALLED";
        return p.isEnabled() ? "CONNECTED" : "DISABLED";
    }

    public record ModuleState(String id, String name, boolean loaded, boolean enabled) {}
    /**
     * Sentinel values -1 for ping, CPU, latency and account count, and a null economyTotal, mean
     * the value is unavailable.
     */
    public record Snapshot(
            double tps, double mspt, double cpuLoad,
            long memoryUsedBytes, long memoryMaxBytes, int averagePing,
            String javaVersion, String operatingSystem, long uptimeMillis,
            long databaseLatencyMs, BigDecimal economyTotal, long economyAccountCount,
            boolean maintenanceActive, String maintenanceDescription,
            DatabaseManager.DatabaseMetrics database,
            List<ModuleState> modules, Map<String, String> integrations) {}
}
