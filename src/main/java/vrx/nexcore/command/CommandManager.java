/*
 * Binds the nexcore and nexperm commands from plugin.yml to their handlers; both share one
 * PermissionsCommand, so NexCoreCommand forwards its permissions, perms and user subcommands to
 * the same object nexperm uses.
 */
package vrx.nexcore.command;

import org.bukkit.command.PluginCommand;

import vrx.nexcore.main;
import vrx.nexcore.permission.PermissionsCommand;

public final class CommandManager {

    private final main plugin;

    public CommandManager(main plugin) {
        this.plugin = plugin;
    }

    public void register() {
        PluginCommand command = plugin.getCommand("nexcore");
        // Registration fails fast with an exception when plugin.yml does not declare the command.
        if (command == null) {
            throw new IllegalStateException("Command 'nexcore' is missing from plugin.yml");
        }

        PermissionsCommand permissionsExecutor = new PermissionsCommand(plugin, plugin.getMessageService());
        NexCoreCommand executor = new NexCoreCommand(plugin, permissionsExecutor);
        command.setExecutor(executor);
        command.setTabCompleter(executor);

        PluginCommand permissions = plugin.getCommand("nexperm");
        if (permissions == null) {
            throw new IllegalStateException("Command 'nexperm' is missing from plugin.yml");
        }
        permissions.setExecutor(permissionsExecutor);
        permissions.setTabCompleter(permissionsExecutor);
    }
}
