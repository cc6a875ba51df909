/*
 * Ties the custom command system to the module lifecycle. Enabling claims the outgoing BungeeCord
 * plugin channel, builds the service, registers every configured command and then the
 * /customcommand admin command. Disabling undoes these steps, and reload is passed on to the
 * service.
 */
package vrx.nexcore.module.customcommands;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;
import vrx.nexcore.service.PluginChannelManager;

/** Runtime lifecycle for the custom command system. */
public final class CustomCommandsModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    /**
     * Null whenever the module is disabled; onReload and onDisable check this before use.
     */
    private CustomCommandService service;
    private DynamicCommandRegistry.RegisteredCommand adminCommand;

    public CustomCommandsModule(JavaPlugin plugin, ConfigService configs, DatabaseManager database,
            MessageService messages) {
        super(plugin, "custom-commands", "Custom Commands");
        this.plugin = plugin; this.configs = configs; this.database = database; this.messages = messages;
    }

    @Override protected void onEnable() {
        PluginChannelManager.acquireOutgoing(plugin, "BungeeCord");
        service = new CustomCommandService(plugin, configs, database, messages);
        service.registerAll();
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        // Registered after registerAll, so if registering custom commands throws, adminCommand
        // stays null and onDisable skips it.
        adminCommand = registry.register("customcommand", List.of("customcommands"), "Manage NexCore custom commands.",
                "/customcommand <list|reload|validate>", new CustomCommandAdminCommand(configs, service, messages));
    }

    @Override protected void onDisable() {
        // The null checks let disable run after an enable that failed partway, undoing only what
        // was set up.
        if (service != null) service.unregisterAll();
        if (adminCommand != null) adminCommand.unregister();
        // Releases the channel acquired at the start of onEnable, keeping the acquire and release
        // calls paired.
        PluginChannelManager.releaseOutgoing(plugin, "BungeeCord");
        service = null; adminCommand = null;
    }

    @Override protected void onReload() { if (service != null) service.reload(); }
}
