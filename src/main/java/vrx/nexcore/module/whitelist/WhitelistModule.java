/*
 * Hooks the whitelist into the module lifecycle: enabling registers the login listener and a
 * dynamic /whitelist command with alias "wl" backed by WhitelistCommand; disabling unregisters
 * that command and drops its handle.
 */
package vrx.nexcore.module.whitelist;

import java.util.List;
import java.util.Objects;

import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

/** While on, only players on the server's whitelist may join; /whitelist manages it. */
public final class WhitelistModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final DatabaseManager database;
    private final MessageService messages;
    /**
     * Holds the registered command only while the module is enabled; it is null before enable and
     * after disable.
     */
    private DynamicCommandRegistry.RegisteredCommand command;

    public WhitelistModule(JavaPlugin plugin, ConfigService configs, DatabaseManager database, MessageService messages) {
        super(plugin, "whitelist", "Whitelist");
        // The config service is only null-checked here and is not kept.
        Objects.requireNonNull(configs, "configs");
        this.plugin = plugin;
        this.database = Objects.requireNonNull(database, "database");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    @Override
    protected void onEnable() {
        registerListener(new WhitelistListener(messages));
        command = new DynamicCommandRegistry(plugin).register("whitelist", List.of("wl"), "Manage the whitelist.",
                "/whitelist <add|remove|list> [player]", new WhitelistCommand(database, messages));
    }

    @Override
    protected void onDisable() {
        // The null check lets disable run safely when enable never registered a command.
        if (command != null) command.unregister();
        command = null;
    }
}
