// Stand-in for the Bukkit API type org.bukkit.command.SimpleCommandMap (knownCommands as DynamicCommandRegistry reaches it).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/** Labels (names, aliases, "prefix:name") to commands, dispatching like Bukkit. */
public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    /** Registers name and aliases (unless taken) and always "prefix:label"; true when the name itself was free. */
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(command.getName(), command, false, prefix);
        command.getAliases().removeIf(alias -> !register(alias, command, true, prefix));
        command.register(this);
        return registered;
    }

    private boolean register(String label, Command command, boolean isAlias, String prefix) {
        String lower = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(prefix + ":" + lower, command);
        Command existing = knownCommands.get(lower);
        if (existing != null && (isAlias || existing.getName().equals(lower))) {
            return false;
        }
        knownCommands.put(lower, command);
        return true;
    }

    /** False when no command has that label; runs it otherwise, wrapping what it throws in CommandException. */
    @Override
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        String[] parts = commandLine.split(" ", -1);
        if (parts.length == 0 || parts[0].isEmpty()) {
            return false;
        }
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command target = knownCommands.get(label);
        if (target == null) {
            return false;
        }
        try {
            target.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, exception);
        }
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Command names when the line has no space yet, else the command's own completions; null for unknown or refused. */
    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        int space = cmdLine.indexOf(' ');
        if (space < 0) {
            String prefix = sender instanceof Player ? "/" : "";
            String typed = cmdLine.toLowerCase(Locale.ROOT);
            List<String> names = new ArrayList<>();
            knownCommands.forEach((label, command) -> {
                if (label.startsWith(typed) && command.testPermissionSilent(sender)) {
                    names.add(prefix + label);
                }
            });
            names.sort(String.CASE_INSENSITIVE_ORDER);
            return names;
        }
        String label = cmdLine.substring(0, space);
        Command target = getCommand(label);
        if (target == null || !target.testPermissionSilent(sender)) {
            return null;
        }
        return target.tabComplete(sender, label, cmdLine.substring(space + 1).split(" ", -1));
    }
}
