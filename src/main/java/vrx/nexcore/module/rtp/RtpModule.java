/*
 * Wires the random-teleport feature into the module system. Enabling creates the service and the
 * command executor, then registers /rtp with the alias randomteleport. Disabling unregisters the
 * command and clears the service. The null checks let onDisable run even when onEnable never
 * completed, or after an earlier disable.
 */
package vrx.nexcore.module.rtp;

import java.util.List;

import org.bukkit.plugin.Plugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.hook.HookManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

public final class RtpModule extends NexCoreModule {

    private final Plugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    private final HookManager hooks;
    /**
     * Handle kept so the command can be unregistered on disable.
     */
    private DynamicCommandRegistry.RegisteredCommand command;
    private RtpService service;

    public RtpModule(Plugin plugin, ConfigService configs, DatabaseManager database, MessageService messages, HookManager hooks) {
        super(plugin, "rtp", "Random Teleport");
        this.plugin = plugin;
        this.configs = configs;
        this.database = database;
        this.messages = messages;
        this.hooks = hooks;
    }

    @Override
    protected void onEnable() {
        this.service = new RtpService(plugin, configs, database, messages, hooks);
        RtpCommand executor = new RtpCommand(messages, service);
        // A fresh registry is created on each enable; only the returned handle is kept.
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        this.command = registry.register("rtp", List.of("randomteleport"), "Teleport to a random safe location.", "/rtp [world|player]", executor);
    }

    @Override
    protected void onDisable() {
        if (command != null) {
            command.unregister();
            command = null;
        }
        if (service != null) {
            service.clear();
            service = null;
        }
    }

    /**
     * Reload does nothing here, so rtp settings are not re-read by this module on reload.
     */
    @Override
    protected void onReload() { }
}
