/*
 * Registers and removes module commands on the running server. The constructor uses reflection
 * once to find the server's CommandMap and the knownCommands field in that map's class hierarchy.
 * register wraps a TabExecutor in a DynamicCommand and returns a RegisteredCommand handle.
 * Unregistering, through either the handle or the registry, detaches the command and then deletes
 * every knownCommands entry that points at that exact instance.
 */
package vrx.nexcore.command.dynamic;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.plugin.Plugin;

/**
 * Runtime Spigot command registry for modules.
 */
public final class DynamicCommandRegistry {
    private final Plugin plugin;
    private final CommandMap commandMap;
    private final Field knownCommandsField;

    /**
     * Throws IllegalStateException when no CommandMap is found, so a registry never exists without
     * one.
     */
    public DynamicCommandRegistry(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.commandMap = resolveCommandMap();
        this.knownCommandsField = resolveKnownCommandsField(this.commandMap.getClass());
    }

    /**
     * DynamicCommand lowercases name and copies aliases, so aliases must not be null. Bukkit's
     * CommandMap.register returns false when the plain label is already taken. The command is then
     * reachable only under the prefixed form, built from the lowercased plugin name, e.g.
     * nexcore:spawn.
     */
    public RegisteredCommand register(
            String name,
            List<String> aliases,
            String description,
            String usage,
            TabExecutor executor
    ) {
        Objects.requireNonNull(executor, "executor");
        DynamicCommand command = new DynamicCommand(name, aliases, description, usage, executor);
        boolean primaryRegistered = this.commandMap.register(this.plugin.getName().toLowerCase(Locale.ROOT), command);
        if (!primaryRegistered) {
            this.plugin.getLogger().warning("Command /"
                    + name + " is already owned by another plugin; NexCore registered its fallback label instead.");
        }
        return new RegisteredCommand(command);
    }

    /**
     * Null handles and handles that were already cleared are ignored. Command.unregister does not
     * delete the map's label entries, so removeKnownMappings removes them afterwards.
     */
    public void unregister(RegisteredCommand registered) {
        if (registered == null || registered.command == null) {
            return;
        }

        Command command = registered.command;
        command.unregister(this.commandMap);
        removeKnownMappings(command);
    }

    /**
     * Handle returned by register. Its unregister may be called repeatedly, because the command
     * reference is cleared after the first call.
     */
    public final class RegisteredCommand {
        private Command command;

        private RegisteredCommand(Command command) {
            this.command = command;
        }

        public void unregister() {
            if (this.command == null) {
                return;
            }
            DynamicCommandRegistry.this.unregister(this);
            this.command = null;
        }
    }

    /**
     * Matching keys are collected first and removed in a second pass, because removing while
     * iterating the entry set can throw ConcurrentModificationException. The comparison is by
     * identity (==), so a same-named command owned by another plugin keeps its entries. For
     * example, spawn with alias s under prefix nexcore may appear as spawn, nexcore:spawn, s and
     * nexcore:s, and all four are removed. Reflective or runtime failures are logged, not thrown.
     */
    private void removeKnownMappings(Command command) {
        if (this.knownCommandsField == null) {
            this.plugin.getLogger().warning("Could not access Spigot knownCommands; command aliases may remain until restart.");
            return;
        }

        try {
            @SuppressWarnings("unchecked")
            Map<String, Command> known = (Map<String, Command>) this.knownCommandsField.get(this.commandMap);
            List<String> ownedMappings = new ArrayList<>();
            for (Map.Entry<String, Command> entry : known.entrySet()) {
                if (entry.getValue() == command) {
                    ownedMappings.add(entry.getKey());
                }
            }

            for (String key : ownedMappings) {
                Command mapped = known.get(key);
                if (mapped == command) {
                    known.remove(key);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            this.plugin.getLogger().log(Level.WARNING, "Failed to fully unregister dynamic command '"
                    + command.getName() + "'.", exception);
        }
    }

    /**
     * Walks from the server's runtime class up through its superclasses looking for a declared
     * commandMap field. If that field holds something other than a CommandMap, the search
     * continues upward. Access failures other than a missing field abort with
     * IllegalStateException.
     */
    private CommandMap resolveCommandMap() {
        Object server = Bukkit.getServer();
        Class<?> type = server.getClass();

        while (type != null) {
            try {
                Field field = type.getDeclaredField("commandMap");
                field.setAccessible(true);
                Object value = field.get(server);
                if (value instanceof CommandMap map) {
                    return map;
                }
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
                continue;
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not access the Spigot CommandMap.", exception);
            }
            type = type.getSuperclass();
        }

        throw new IllegalStateException("Could not locate the Spigot CommandMap. Dynamic module commands cannot be registered safely.");
    }

    /**
     * Same upward walk for knownCommands, starting at the CommandMap's runtime class. It returns
     * null instead of throwing when no class declares the field.
     */
    private Field resolveKnownCommandsField(Class<?> start) {
        Class<?> type = start;
        while (type != null) {
            try {
                Field field = type.getDeclaredField("knownCommands");
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    private static final class DynamicCommand extends Command {
        private final TabExecutor executor;

        private DynamicCommand(
                String name,
                List<String> aliases,
                String description,
                String usage,
                TabExecutor executor
        ) {
            // Locale.ROOT keeps the lowercased label independent of the server's default locale.
            // The aliases are copied into a new list.
            super(
                    name.toLowerCase(Locale.ROOT),
                    description,
                    usage,
                    new ArrayList<>(aliases)
            );
            this.executor = executor;
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            return this.executor.onCommand(sender, this, commandLabel, args);
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            // A null from the executor becomes an empty immutable list.
            List<String> result = this.executor.onTabComplete(sender, this, alias, args);
            return result == null ? List.of() : result;
        }
    }
}
