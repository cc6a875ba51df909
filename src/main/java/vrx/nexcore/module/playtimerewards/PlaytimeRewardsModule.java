/*
 * Ties the playtime rewards feature to the plugin lifecycle. Enabling loads settings, builds the
 * service, and registers a flush-on-shutdown callback, the listener and the /playtimerewards
 * command; it then gives every online player a tick baseline and starts two repeating timers. The
 * scan timer accrues active time in memory, and the flush timer writes it to the database. Reload
 * swaps the settings and restarts both timers. Disable unregisters the command, cancels the timers
 * and flushes pending progress within five seconds.
 */
package vrx.nexcore.module.playtimerewards;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.persistence.PersistenceFlushCoordinator;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.MessageService;

public final class PlaytimeRewardsModule extends NexCoreModule {
    private final JavaPlugin plugin; private final ConfigService configs; private final DatabaseManager database;
    private final PlaceholderManager placeholders; private final MessageService messages;
    private PlaytimeRewardsService service; private DynamicCommandRegistry.RegisteredCommand command; private BukkitTask scanTask, flushTask;
    private PersistenceFlushCoordinator.Registration flushRegistration;

    public PlaytimeRewardsModule(JavaPlugin plugin, ConfigService configs, DatabaseManager database, PlaceholderManager placeholders, MessageService messages) {
        super(plugin, "playtime-rewards", "Playtime Rewards");
        this.plugin = plugin; this.configs = configs; this.database = database; this.placeholders = placeholders; this.messages = messages;
    }

    @Override protected void onEnable() {
        PlaytimeRewardsSettings settings = PlaytimeRewardsSettings.load(configs);
        service = new PlaytimeRewardsService(database, messages, placeholders, settings);
        // The callback checks service for null because onDisable clears the field. When it runs,
        // it ticks online players once more and writes all pending time.
        flushRegistration = database.flushCoordinator().register("playtime-rewards", () -> service == null ? CompletableFuture.completedFuture(null) : service.shutdownAsync(plugin.getServer().getOnlinePlayers(), System.currentTimeMillis()));
        registerListener(new PlaytimeRewardsListener(service));
        command = new DynamicCommandRegistry(plugin).register("playtimerewards", List.of("ptrewards", "ptr"), "Open NexCore playtime rewards.", "/playtimerewards [claim <milestone>]", new PlaytimeRewardsCommand(service, messages));
        long now = System.currentTimeMillis();
        // Players already online get a baseline now. Otherwise their first scan would only record
        // one, and that interval would go uncounted.
        for (Player player : plugin.getServer().getOnlinePlayers()) service.join(player, now);
        schedule(settings);
    }

    @Override protected void onReload() { PlaytimeRewardsSettings settings = PlaytimeRewardsSettings.load(configs); service.reload(settings); schedule(settings); }
    @Override protected void onDisable() {
        if (command != null) command.unregister(); command = null;
        if (scanTask != null && !scanTask.isCancelled()) scanTask.cancel();
        if (flushTask != null && !flushTask.isCancelled()) flushTask.cancel();
        scanTask = null; flushTask = null;
        // Triggers the registered flush callback and waits at most five seconds before the service
        // reference is dropped.
        if (flushRegistration != null) { flushRegistration.flushAndUnregister(Duration.ofSeconds(5)); flushRegistration = null; }
        service = null;
    }

    private void schedule(PlaytimeRewardsSettings settings) {
        // Running timers are cancelled first so a reload does not leave two copies running.
        if (scanTask != null && !scanTask.isCancelled()) scanTask.cancel();
        if (flushTask != null && !flushTask.isCancelled()) flushTask.cancel();
        // A tick is 50 ms. The scan runs at most once a second and the flush never more often than
        // the scan. For example, a 30s scan gives 600 ticks, and a 10s flush (200 ticks) is raised
        // to 600.
        long scanTicks = Math.max(20L, settings.scanInterval().toMillis() / 50L);
        long flushTicks = Math.max(scanTicks, settings.flushInterval().toMillis() / 50L);
        scanTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> service.tick(plugin.getServer().getOnlinePlayers(), System.currentTimeMillis()), scanTicks, scanTicks);
        flushTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> service.flush(System.currentTimeMillis()), flushTicks, flushTicks);
        trackTask(scanTask); trackTask(flushTask);
    }
}
