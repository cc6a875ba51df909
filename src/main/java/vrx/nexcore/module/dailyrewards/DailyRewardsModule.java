/*
 * Wires the daily rewards feature into the module lifecycle. Enabling loads settings, builds the
 * service, and registers its join and inventory listener and the /daily command with aliases
 * dailyrewards and rewards. Disabling unregisters the command and drops the service.
 */
package vrx.nexcore.module.dailyrewards;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

public final class DailyRewardsModule extends NexCoreModule {
    private final JavaPlugin plugin; private final ConfigService configs; private final DatabaseManager db; private final MessageService messages;
    private DailyRewardsService service; private DynamicCommandRegistry.RegisteredCommand command;
    public DailyRewardsModule(JavaPlugin plugin, ConfigService configs, DatabaseManager db, MessageService messages) {
        super(plugin, "daily-rewards", "Daily Rewards"); this.plugin=plugin; this.configs=configs; this.db=db; this.messages=messages;
    }
    @Override protected void onEnable() {
        // DailyRewardsSettings.load throws when no reward day is configured or the days have gaps,
        // which stops enable before anything is registered.
        service = new DailyRewardsService(db, messages, DailyRewardsSettings.load(configs));
        registerListener(new DailyRewardsListener(service));
        command = new DynamicCommandRegistry(plugin).register("daily", List.of("dailyrewards","rewards"), "Open NexCore daily rewards.", "/daily [claim]", new DailyRewardsCommand(service,messages));
    }
    /**
     * Settings are fully parsed before the swap, so a config that fails to load leaves the
     * previous settings in use.
     */
    @Override protected void onReload() { service.reload(DailyRewardsSettings.load(configs)); }
    @Override protected void onDisable() { if (command != null) command.unregister(); command=null; service=null; }
}
