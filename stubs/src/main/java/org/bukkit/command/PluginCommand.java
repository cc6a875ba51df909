// Stand-in for the Bukkit API type org.bukkit.command.PluginCommand (only the members NexCore and the stand-in server use).
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A plugin.yml command handed to its executor and tab completer. */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Public (protected in Bukkit) so the stand-in server can build commands from plugin.yml. */
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.executor = owner instanceof CommandExecutor plugin ? plugin : null;
        setUsage("");
    }

    /** Checks the permission, runs the executor and, when it returns false, sends the usage with <command> replaced. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.", null);
        }
        if (!testPermission(sender)) {
            return true;
        }
        boolean success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = null;
        if (completer != null) {
            completions = completer.onTabComplete(sender, this, alias, args);
        } else if (executor instanceof TabCompleter tabCompleter) {
            completions = tabCompleter.onTabComplete(sender, this, alias, args);
        }
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
