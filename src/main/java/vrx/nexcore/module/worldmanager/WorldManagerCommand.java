/*
 * Runs the world-management command. onCommand picks a subcommand from the first argument. Each
 * handler checks permission and argument count, parses the remaining words into environments,
 * toggles, difficulties, weather modes or times, then hands the work to WorldManagerService and
 * sends a keyed reply through MessageService. User errors are thrown as WorldManagerException and
 * turned by onCommand into that exception's message key and placeholders. Deletion takes two
 * steps: a bare delete records a request, and a later delete with confirm starts the async delete
 * and reports its outcome on the server thread. onTabComplete applies the same permission checks
 * and argument positions to its suggestions.
 */
package vrx.nexcore.module.worldmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.service.MessageService;

public final class WorldManagerCommand implements TabExecutor {
    private final JavaPlugin plugin;
    private final WorldManagerService service;
    private final MessageService messages;

    public WorldManagerCommand(JavaPlugin plugin, WorldManagerService service, MessageService messages) {
        this.plugin = plugin;
        this.service = service;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no subcommand the usage message is sent; every path in this method returns true, so
        // Bukkit never prints the command's own usage line.
        if (args.length == 0) {
            return usage(sender);
        }
        try {
            // Subcommand matching ignores case using the root locale, so "TP" and "Teleport" both
            // reach teleport; unknown words fall through to usage.
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                case "list" -> list(sender, args);
                case "create" -> create(sender, args);
                case "import" -> importWorld(sender, args);
                case "load" -> load(sender, args);
                case "unload" -> unload(sender, args);
                case "tp", "teleport" -> teleport(sender, args);
                case "delete" -> delete(sender, args);
                case "setspawn" -> setSpawn(sender, args);
                case "rule" -> rule(sender, args);
                default -> usage(sender);
            };
        } catch (WorldManagerException exception) {
            // Expected user errors carry their own message key and placeholders, so they are shown
            // as they are, with no log entry.
            messages.send(sender, exception.messageKey(), exception.placeholders());
            return true;
        } catch (IllegalStateException exception) {
            // An IllegalStateException is logged as a warning with its message only, without a
            // stack trace, and the sender gets the generic operation-failed message.
            plugin.getLogger().warning("World Manager operation was rejected: " + exception.getMessage());
            messages.send(sender, "world-manager.operation-failed");
            return true;
        } catch (Exception exception) {
            // Any other exception is logged at SEVERE with its stack trace, and the sender only
            // sees the unexpected-error message.
            plugin.getLogger().log(Level.SEVERE, "World Manager command failed.", exception);
            messages.send(sender, "world-manager.unexpected-error");
            return true;
        }
    }

    private boolean list(CommandSender sender, String[] args) {
        if (!perm(sender, "list", "nexcore.worldmanager.list")) {
            return true;
        }
        // list takes no further arguments; it prints a header with the world count, then one line
        // per world.
        if (args.length != 1) {
            return usage(sender);
        }
        List<WorldManagerService.WorldInfo> worlds = service.worldInfos();
        messages.send(sender, "world-manager.list-header", Map.of("count", worlds.size()));
        for (WorldManagerService.WorldInfo info : worlds) {
            // A loaded world uses the loaded entry when the service manages it and the native
            // entry otherwise; an unloaded world always uses the unloaded entry, whether or not it
            // is managed.
            String key = info.loaded()
                ? (info.managed() ? "world-manager.list-loaded-entry" : "world-manager.list-native-entry")
                : "world-manager.list-unloaded-entry";
            // A blank alias is shown as "-". Map.of throws on null values, so the name,
            // environment, player count and difficulty must all be non-null here.
            messages.send(sender, key, Map.of(
                "world", info.name(),
                "alias", info.alias().isBlank() ? "-" : info.alias(),
                "environment", info.environment().name(),
                "players", info.players(),
                "difficulty", info.difficulty().name()));
        }
        return true;
    }

    private boolean create(CommandSender sender, String[] args) {
        if (!perm(sender, "create", "nexcore.worldmanager.create")) {
            return true;
        }
        // Accepts create <name> [environment] [alias]; for example "create mining nether" yields
        // NETHER with an empty alias, and "create mining" yields NORMAL.
        if (args.length < 2 || args.length > 4) {
            return usage(sender);
        }
        World.Environment environment = args.length >= 3 ? environment(args[2]) : World.Environment.NORMAL;
        String alias = args.length == 4 ? args[3] : "";
        // Errors from the service propagate out of this method and are reported by the catch
        // blocks in onCommand.
        World world = service.create(args[1], environment, alias);
        messages.send(sender, "world-manager.created", Map.of("world", world.getName(), "environment", environment.name()));
        return true;
    }

    private boolean importWorld(CommandSender sender, String[] args) {
        if (!perm(sender, "import", "nexcore.worldmanager.import")) {
            return true;
        }
        // Takes the same argument shape and defaults as create; only the service call and the
        // reply key differ.
        if (args.length < 2 || args.length > 4) {
            return usage(sender);
        }
        World.Environment environment = args.length >= 3 ? environment(args[2]) : World.Environment.NORMAL;
        String alias = args.length == 4 ? args[3] : "";
        World world = service.importWorld(args[1], environment, alias);
        messages.send(sender, "world-manager.imported", Map.of("world", world.getName(), "environment", environment.name()));
        return true;
    }

    private boolean load(CommandSender sender, String[] args) {
        if (!perm(sender, "load", "nexcore.worldmanager.load")) {
            return true;
        }
        // load takes exactly one world name.
        if (args.length != 2) {
            return usage(sender);
        }
        World world = service.load(args[1]);
        messages.send(sender, "world-manager.loaded", Map.of("world", world.getName()));
        return true;
    }

    private boolean unload(CommandSender sender, String[] args) {
        if (!perm(sender, "unload", "nexcore.worldmanager.unload")) {
            return true;
        }
        if (args.length < 2 || args.length > 3) {
            return usage(sender);
        }
        // Only a world the service resolves as loaded can be unloaded; otherwise the not-loaded
        // error quotes the name as typed.
        World world = service.resolveLoaded(args[1])
            .orElseThrow(() -> failure("world-manager.not-loaded", "world", args[1]));
        // Saving is the default. Only a third word equal to nosave, in any case, turns it off, so
        // "save" or any other word still saves.
        boolean save = args.length < 3 || !args[2].equalsIgnoreCase("nosave");
        service.unload(world, save);
        messages.send(sender, "world-manager.unloaded", Map.of("world", world.getName(), "save", save));
        return true;
    }

    private boolean teleport(CommandSender sender, String[] args) {
        if (!perm(sender, "teleport", "nexcore.worldmanager.tp")) {
            return true;
        }
        if (args.length < 2 || args.length > 3) {
            return usage(sender);
        }
        // The world is resolved before the target player, so an unknown world is reported even
        // when the target is also wrong.
        World world = service.resolveLoaded(args[1])
            .orElseThrow(() -> failure("world-manager.not-loaded", "world", args[1]));
        Player target;
        if (args.length == 3) {
            // Naming another player needs the extra others permission; without it the command
            // stops after the permission message.
            if (!perm(sender, "teleport.others", "nexcore.worldmanager.tp.others")) {
                return true;
            }
            // getPlayerExact matches the full name only, so a partial name is reported as an
            // offline player.
            target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                throw failure("world-manager.player-offline", "player", args[2]);
            }
        } else if (sender instanceof Player player) {
            target = player;
        } else {
            throw failure("world-manager.console-target-required");
        }
        service.teleport(target, world);
        messages.send(sender, "world-manager.teleported", Map.of("player", target.getName(), "world", world.getName()));
        return true;
    }

    private boolean delete(CommandSender sender, String[] args) {
        if (!perm(sender, "delete", "nexcore.worldmanager.delete")) {
            return true;
        }
        if (args.length < 2 || args.length > 3) {
            return usage(sender);
        }
        // The name is resolved through the service before either step, so the request and its
        // confirmation are keyed by the same resolved name.
        String name = service.resolveConfiguredName(args[1]);
        if (args.length == 2) {
            // Step one records a pending request for this sender and world, then asks for
            // confirmation.
            service.requestDelete(senderId(sender), name);
            messages.send(sender, "world-manager.delete-confirm", Map.of("world", name));
            return true;
        }
        // Step two: the third word must be confirm and the service must still hold a matching
        // request. Any other word, or a missing request, gets the expired message and nothing is
        // deleted.
        if (!args[2].equalsIgnoreCase("confirm") || !service.isDeleteConfirmed(senderId(sender), name)) {
            messages.send(sender, "world-manager.delete-expired", Map.of("world", name));
            return true;
        }
        messages.send(sender, "world-manager.delete-started", Map.of("world", name));
        // Deletion runs asynchronously; the completion callback is scheduled onto the server
        // thread with runTask before it logs or messages the sender.
        service.deleteWorldAsync(name).whenComplete((backup, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            // If the plugin is no longer enabled when the task runs, the result is dropped without
            // any message.
            if (!plugin.isEnabled()) {
                return;
            }
            if (throwable != null) {
                // The future's failure may be wrapped in CompletionException; unwrap removes those
                // layers so the log shows the underlying cause.
                Throwable cause = unwrap(throwable);
                plugin.getLogger().log(Level.SEVERE, "Could not delete world '" + name + "'.", cause);
                messages.send(sender, "world-manager.delete-failed", Map.of("world", name));
                return;
            }
            // A null backup result is reported as "disabled"; otherwise its string form is shown.
            messages.send(sender, "world-manager.deleted", Map.of(
                "world", name,
                "backup", backup == null ? "disabled" : backup.toString()));
        }));
        return true;
    }

    private boolean setSpawn(CommandSender sender, String[] args) {
        if (!perm(sender, "setspawn", "nexcore.worldmanager.setspawn")) {
            return true;
        }
        // Only players can set a spawn, because the player's location is used; this check runs
        // before the argument count is checked.
        if (!(sender instanceof Player player)) {
            throw failure("world-manager.spawn-player-only");
        }
        if (args.length > 2) {
            return usage(sender);
        }
        // With no world argument the player's current world is used.
        World world = args.length == 2
            ? service.resolveLoaded(args[1]).orElseThrow(() -> failure("world-manager.not-loaded", "world", args[1]))
            : player.getWorld();
        // The spawn is taken from where the player stands, so a named world must be the world the
        // player is in; the two World objects are compared by reference.
        if (player.getWorld() != world) {
            throw failure("world-manager.spawn-stand-in-world", "world", world.getName());
        }
        service.moveWorldSpawn(world, player.getLocation());
        messages.send(sender, "world-manager.spawn-set", Map.of("world", world.getName()));
        return true;
    }

    private boolean rule(CommandSender sender, String[] args) {
        if (!perm(sender, "rule", "nexcore.worldmanager.rule")) {
            return true;
        }
        // Needs exactly rule <world> <rule> <value>.
        if (args.length != 4) {
            return usage(sender);
        }
        World world = service.resolveLoaded(args[1])
            .orElseThrow(() -> failure("world-manager.not-loaded", "world", args[1]));
        // The rule name is lowercased and echoed back in that form, while the value is echoed as
        // typed, so "weather sun" replies with "sun" even though CLEAR is stored.
        String rule = args[2].toLowerCase(Locale.ROOT);
        String value = args[3];
        switch (rule) {
            case "pvp" -> service.setPvp(world, onOff(value));
            case "weather" -> service.setWeather(world, weather(value));
            case "time" -> service.setTimeLock(world, parseTime(value));
            // mob-spawning is accepted as a synonym, though only mobs is offered in tab
            // completion.
            case "mobs", "mob-spawning" -> service.setMobSpawning(world, onOff(value));
            case "difficulty" -> service.setDifficulty(world, difficulty(value));
            // clear or none, in any case, stores an empty alias; any other value becomes the alias
            // verbatim.
            case "alias" -> service.setAlias(world, value.equalsIgnoreCase("clear") || value.equalsIgnoreCase("none") ? "" : value);
            // An unknown rule throws before any service call, so nothing is changed.
            default -> throw failure("world-manager.invalid-rule", "rule", rule);
        }
        messages.send(sender, "world-manager.rule-set", Map.of("world", world.getName(), "rule", rule, "value", value));
        return true;
    }

    // Either the current permission node or its legacy counterpart grants access.
    private boolean perm(CommandSender sender, String action, String legacyPermission) {
        // The current node is built from the action, so teleport.others gives
        // nexcore.world.teleport.others; only this node, not the legacy one, is named in the
        // denial message.
        String permission = "nexcore.world." + action;
        if (!sender.hasPermission(permission) && !sender.hasPermission(legacyPermission)) {
            messages.send(sender, "world-manager.no-permission", Map.of("permission", permission));
            return false;
        }
        return true;
    }

    private boolean usage(CommandSender sender) {
        messages.send(sender, "world-manager.usage");
        return true;
    }

    // Non-player senders share one fixed id for delete confirmations.
    private static UUID senderId(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : new UUID(0L, 0L);
    }

    /**
     * Accepts on, true, enable or enabled and off, false, disable or disabled in any case;
     * anything else, such as "yes", throws invalid-toggle.
     */
    private static boolean onOff(String raw) {
        if (raw.equalsIgnoreCase("on") || raw.equalsIgnoreCase("true") || raw.equalsIgnoreCase("enable") || raw.equalsIgnoreCase("enabled")) {
            return true;
        }
        if (raw.equalsIgnoreCase("off") || raw.equalsIgnoreCase("false") || raw.equalsIgnoreCase("disable") || raw.equalsIgnoreCase("disabled")) {
            return false;
        }
        throw failure("world-manager.invalid-toggle", "value", raw);
    }

    private static World.Environment environment(String raw) {
        // Trims, uppercases and turns hyphens into underscores, so "the-end" becomes THE_END; the
        // bare word END is mapped to THE_END as well.
        String normalized = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        if (normalized.equals("END")) {
            normalized = "THE_END";
        }
        try {
            return World.Environment.valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            // Any name that is not a World.Environment constant, such as "overworld", becomes an
            // invalid-environment error quoting the raw input.
            throw failure("world-manager.invalid-environment", "environment", raw);
        }
    }

    private static Difficulty difficulty(String raw) {
        try {
            // Matches Difficulty constants by name in any case, so "hard" gives HARD; numbers are
            // rejected.
            return Difficulty.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw failure("world-manager.invalid-difficulty", "difficulty", raw);
        }
    }

    private static ManagedWorldSettings.WeatherMode weather(String raw) {
        // "sun" is a synonym for CLEAR; any other input must match a WeatherMode constant name in
        // any case.
        String normalized = raw.equalsIgnoreCase("sun") ? "CLEAR" : raw.toUpperCase(Locale.ROOT);
        try {
            return ManagedWorldSettings.WeatherMode.valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            throw failure("world-manager.invalid-weather", "weather", raw);
        }
    }

    /**
     * Returns null to mean the time is unlocked, which is why the result is a boxed Long.
     */
    private static Long parseTime(String raw) {
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "unlock", "off", "none" -> null;
            // Named times map to fixed tick values: day 1000, noon 6000, night 13000 and midnight
            // 18000.
            case "day" -> 1_000L;
            case "noon" -> 6_000L;
            case "night" -> 13_000L;
            case "midnight" -> 18_000L;
            default -> {
                try {
                    // Any other input must parse as a long, such as "2500", and is passed on
                    // unchanged.
                    yield Long.parseLong(raw);
                } catch (NumberFormatException exception) {
                    throw failure("world-manager.invalid-time", "time", raw);
                }
            }
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // In the first position only the subcommands the sender may run are offered, filtered by
        // the typed prefix.
        if (args.length == 1) {
            List<String> subcommands = new ArrayList<>();
            addIfPermitted(sender, subcommands, "list", "nexcore.worldmanager.list");
            addIfPermitted(sender, subcommands, "create", "nexcore.worldmanager.create");
            addIfPermitted(sender, subcommands, "import", "nexcore.worldmanager.import");
            addIfPermitted(sender, subcommands, "load", "nexcore.worldmanager.load");
            addIfPermitted(sender, subcommands, "unload", "nexcore.worldmanager.unload");
            addIfPermitted(sender, subcommands, "teleport", "nexcore.worldmanager.tp");
            addIfPermitted(sender, subcommands, "delete", "nexcore.worldmanager.delete");
            addIfPermitted(sender, subcommands, "setspawn", "nexcore.worldmanager.setspawn");
            addIfPermitted(sender, subcommands, "rule", "nexcore.worldmanager.rule");
            return filter(subcommands, args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // In the second position, world names come from whichever service list fits the
        // subcommand.
        if (args.length == 2) {
            return switch (sub) {
                case "import" -> filter(service.importableWorldFolders(), args[1]);
                case "load" -> filter(service.configuredTokens(true), args[1]);
                case "unload" -> filter(service.loadedTokens(true), args[1]);
                case "tp", "teleport", "setspawn", "rule" -> filter(service.loadedTokens(false), args[1]);
                case "delete" -> filter(service.deletableTokens(), args[1]);
                default -> List.of();
            };
        }
        if ((sub.equals("create") || sub.equals("import")) && args.length == 3) {
            // Only the canonical constant names are offered, although environment() also accepts
            // lowercase, hyphens and the bare word end.
            return filter(List.of("NORMAL", "NETHER", "THE_END"), args[2]);
        }
        // Player names are offered only with the others permission, matching the check in
        // teleport.
        if ((sub.equals("tp") || sub.equals("teleport")) && args.length == 3
            && hasPermission(sender, "teleport.others", "nexcore.worldmanager.tp.others")) {
            return SuggestionService.onlinePlayers(args[2]);
        }
        if (sub.equals("unload") && args.length == 3) {
            // save is offered for symmetry; any word except nosave saves.
            return filter(List.of("save", "nosave"), args[2]);
        }
        if (sub.equals("delete") && args.length == 3) {
            return filter(List.of("confirm"), args[2]);
        }
        if (sub.equals("rule")) {
            if (args.length == 3) {
                // Only these six rule names are offered; the mob-spawning synonym is accepted but
                // not listed.
                return filter(List.of("pvp", "weather", "time", "mobs", "difficulty", "alias"), args[2]);
            }
            if (args.length == 4) {
                return switch (args[2].toLowerCase(Locale.ROOT)) {
                    case "pvp", "mobs", "mob-spawning" -> filter(List.of("on", "off"), args[3]);
                    case "weather" -> filter(List.of("cycle", "clear", "rain", "thunder"), args[3]);
                    case "time" -> filter(List.of("day", "noon", "night", "midnight", "unlock"), args[3]);
                    case "difficulty" -> filter(List.of("peaceful", "easy", "normal", "hard"), args[3]);
                    case "alias" -> filter(List.of("clear"), args[3]);
                    default -> List.of();
                };
            }
        }
        return List.of();
    }

    private static void addIfPermitted(CommandSender sender, List<String> target, String action, String legacy) {
        if (hasPermission(sender, action, legacy)) {
            // The teleport action is listed as tp, the short form the dispatcher also accepts.
            target.add(action.equals("teleport") ? "tp" : action);
        }
    }

    private static boolean hasPermission(CommandSender sender, String action, String legacy) {
        return sender.hasPermission("nexcore.world." + action) || sender.hasPermission(legacy);
    }

    private static List<String> filter(List<String> values, String prefix) {
        // Matching is a case-insensitive prefix test; duplicates are removed and results sorted
        // ignoring case, so prefix "n" over NORMAL, NETHER, THE_END gives NETHER, NORMAL.
        String p = prefix.toLowerCase(Locale.ROOT);
        return values.stream()
            .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(p))
            .distinct()
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .toList();
    }

    /**
     * Builds the exception but does not throw it; callers throw it themselves or pass it to
     * orElseThrow.
     */
    private static WorldManagerException failure(String key) {
        return new WorldManagerException(key);
    }

    /**
     * Map.of holds one placeholder and rejects a null value.
     */
    private static WorldManagerException failure(String key, String placeholder, Object value) {
        return new WorldManagerException(key, Map.of(placeholder, value));
    }

    private static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        // Stops at the first cause that is neither a CompletionException nor an
        // ExecutionException, or at a wrapper without a cause, which is then returned itself.
        while ((current instanceof CompletionException || current instanceof ExecutionException) && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }
}
