/*
 * Ties the GUI menu engine to the module lifecycle. `onEnable` builds a MenuService, registers its
 * listener, acquires the BungeeCord outgoing channel, publishes the service as the MenuProvider
 * and starts a repeating refresh of open menus. `onReload` reloads the service and restarts that
 * task so that a changed scan interval takes effect. `onDisable` undoes the registrations, closes
 * open menu inventories and drops the service. `onReload` does nothing until `onEnable` has
 * created the service.
 */
package vrx.nexcore.module.menu;

import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.api.MenuProvider;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.MessageService;
import vrx.nexcore.service.PluginChannelManager;

public final class MenuEngineModule extends NexCoreModule {

    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final PlaceholderManager placeholders;
    private final MessageService messages;
    private MenuService service;
    private BukkitTask refreshTask;

    public MenuEngineModule(JavaPlugin plugin, ConfigService configs, DatabaseManager database,
                            PlaceholderManager placeholders, MessageService messages) {
        super(plugin, "menus", "GUI Menu Engine");
        this.plugin = plugin;
        this.configs = configs;
        this.database = database;
        this.placeholders = placeholders;
        this.messages = messages;
    }

    @Override
    protected void onEnable() {
        service = new MenuService(plugin, configs, database, placeholders, messages);
        registerListener(new MenuListener(service));
        // This is paired with `releaseOutgoing` in `onDisable`.
        PluginChannelManager.acquireOutgoing(plugin, "BungeeCord");
        plugin.getServer().getServicesManager().register(
                MenuProvider.class, service, plugin, ServicePriority.Normal);
        scheduleRefreshTask();
    }

    @Override
    protected void onReload() {
        if (service == null) return;
        service.reload();
        // The old timer is cancelled before a new one is scheduled, so a reload does not leave two
        // refresh timers running.
        if (refreshTask != null && !refreshTask.isCancelled()) {
            refreshTask.cancel();
        }
        scheduleRefreshTask();
    }

    @Override
    protected void onDisable() {
        plugin.getServer().getServicesManager().unregister(MenuProvider.class, service);
        PluginChannelManager.releaseOutgoing(plugin, "BungeeCord");
        // Only players whose top inventory is held by a MenuHolder are closed, so their menus do
        // not stay open after the service is gone.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof MenuHolder) {
                player.closeInventory();
            }
        }
        refreshTask = null;
        service = null;
    }

    public MenuService service() {
        return service;
    }

    private void scheduleRefreshTask() {
        // Converts the scan interval from milliseconds to 50 ms ticks with a floor of one tick:
        // 250 ms gives 5 ticks, and 30 ms gives 0, which is raised to 1.
        long interval = Math.max(1L, service.settings().scanInterval().toMillis() / 50L);
        refreshTask = trackTask(plugin.getServer().getScheduler().runTaskTimer(
                plugin, service::refreshOpenMenus, interval, interval));
    }
}
