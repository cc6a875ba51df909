/*
 * Wires the rules feature into the plugin's module system. Enabling loads settings from config and
 * builds one RulesService. That service is shared by the join/quit listener, the GUI listener and
 * the /rules command, which is registered with no aliases. Reload swaps freshly loaded settings
 * into the existing service, so the listeners keep working. Disable unregisters the command and
 * drops the service.
 */
package vrx.nexcore.module.rules;

import java.util.List;

import org.bukkit.plugin.Plugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

public final class RulesModule extends NexCoreModule {
    private final Plugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    private DynamicCommandRegistry.RegisteredCommand command;
    private RulesService service;

    public RulesModule(Plugin plugin, ConfigService configs, DatabaseManager database, MessageService messages) {
        super(plugin, "rules", "Rules");
        this.plugin = plugin;
        this.configs = configs;
        this.database = database;
        this.messages = messages;
    }

    @Override
    protected void onEnable() {
        RulesSettings settings = RulesSettings.load(configs);
        service = new RulesService(plugin, database, messages, configs, settings);
        registerListener(new RulesListener(service));
        registerListener(new RulesGuiListener(service));
        command = new DynamicCommandRegistry(plugin).register(
                "rules",
                List.of(),
                "View and accept the server rules.",
                "/rules [accept|edit]",
                new RulesCommand(service, messages)
        );
    }

    @Override
    protected void onReload() {
        // A reload that runs before enable, or after disable has nulled the service, does nothing.
        if (service != null) {
            service.reload(RulesSettings.load(configs));
        }
    }

    @Override
    protected void onDisable() {
        if (command != null) {
            command.unregister();
            command = null;
        }
        service = null;
    }
}
