// Stand-in for the Bukkit API type org.bukkit.command.Command (only the members NexCore and the stand-in server use).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/** A command with its label, aliases, usage and permission; behaves like Bukkit's. */
public abstract class Command {
    private final String name;
    private List<String> aliases;
    private String description;
    private String usageMessage;
    private String permission;
    private String permissionMessage;
    private CommandMap commandMap;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Default completion: names of online players matching the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (args.length == 0) {
            return List.of();
        }
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        // Unlike Bukkit, this neither leaves out players the sending player cannot see nor sorts
        // the names case-insensitively before returning them.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(player.getName());
            }
        }
        return names;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }

    /** True when the sender holds one of the ';'-separated permissions (or none is set). */
    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        for (String node : permission.split(";")) {
            if (target.hasPermission(node)) {
                return true;
            }
        }
        return false;
    }

    /** Like testPermissionSilent, but tells the sender when refused. */
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) {
            return true;
        }
        if (permissionMessage == null) {
            target.sendMessage(ChatColor.RED + "I'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error.");
        } else if (!permissionMessage.isEmpty()) {
            for (String line : permissionMessage.replace("<permission>", permission).split("\n")) {
                target.sendMessage(line);
            }
        }
        return false;
    }

    public boolean register(CommandMap commandMap) {
        if (this.commandMap != null && this.commandMap != commandMap) {
            return false;
        }
        this.commandMap = commandMap;
        return true;
    }

    /** Detaches the command from the map; like Bukkit, this leaves the map's knownCommands entries in place. */
    public boolean unregister(CommandMap commandMap) {
        if (this.commandMap != null && this.commandMap != commandMap) {
            return false;
        }
        // Bukkit also resets the active aliases to the full list here, but in this stub getAliases
        // and the list SimpleCommandMap trims on register are the same list, so aliases a map
        // refused stay dropped after unregistering.
        this.commandMap = null;
        return true;
    }

    public boolean isRegistered() {
        return commandMap != null;
    }

    @Override
    public String toString() {
        return getClass().getName() + "(" + name + ")";
    }
}
