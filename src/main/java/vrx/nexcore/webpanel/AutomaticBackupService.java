/*
 * Runs automatic backups on a self-rescheduling Bukkit task driven by the backups config file.
 * reload cancels any pending run and, if enabled, schedules one after the configured interval;
 * each run builds its component list, creates and prunes backups off the main thread, then calls
 * reload on the main thread to schedule the next run.
 */
package vrx.nexcore.webpanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigView;
import vrx.nexcore.main;

public final class AutomaticBackupService {
    private final main plugin;
    private BukkitTask task;

    public AutomaticBackupService(main plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void start() {
        reload();
    }

    public void reload() {
        // Cancelling first keeps at most one pending run, since reload is also the rescheduling
        // step after each backup.
        shutdown();
        ConfigView config = plugin.getConfigService().view(ConfigFile.BACKUPS);
        if (!config.getBoolean("automatic.enabled", true)) return;
        int intervalHours = config.getInt("automatic.interval-hours", 1, 168);
        // Hours become ticks at 20 per second, so 1 hour gives 72000 ticks; 1200 is the lower
        // bound.
        long delayTicks = Math.max(1200L, intervalHours * 60L * 60L * 20L);
        task = plugin.getServer().getScheduler().runTaskLater(plugin, this::runAndReschedule, delayTicks);
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void runAndReschedule() {
        if (!plugin.isEnabled()) return;
        ConfigView config = plugin.getConfigService().view(ConfigFile.BACKUPS);
        // Returning here, or at the disabled check above, skips rescheduling, so runs stop until
        // reload is called again.
        if (!config.getBoolean("automatic.enabled", true)) return;
        List<String> components = new ArrayList<>();
        if (config.getBoolean("automatic.include-database", true)) components.add("DATABASE");
        if (config.getBoolean("automatic.include-configurations", true)) components.add("CONFIGURATIONS");
        if (config.getBoolean("automatic.include-player-data", true)) components.add("PLAYER_DATA");
        if (config.getBoolean("automatic.include-module-data", true)) components.add("MODULE_DATA");
        int keep = config.getInt("automatic.keep", 1, 1000);
        CompletableFuture.runAsync(() -> {
            try {
                BackupPanelService backups = new BackupPanelService(plugin);
                // With the player-data and module-data flags off, this passes
                // "DATABASE,CONFIGURATIONS".
                backups.createAutomatic(String.join(",", components));
                backups.pruneAutomatic(keep);
            } catch (Throwable throwable) {
                plugin.getLogger().log(Level.WARNING, "Automatic NexCore backup failed.", throwable);
            }
        }).whenComplete((ignored, throwable) -> plugin.getDatabaseManager().onMainThread(this::reload));
    }
}
