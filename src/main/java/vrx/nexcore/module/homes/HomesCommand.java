/*
 * Handles the /home, /homes, /sethome and /delhome commands and their tab completion in one
 * executor, switching on the registered command name. Player commands hand loading, saving and
 * deleting to HomesService, listing to HomesGui and the teleport itself to HomeTeleportService.
 * Admin forms act on another player, and console senders get text output or a direct database save
 * instead of a GUI. Database results arrive asynchronously and are moved back through
 * database.onMainThread before any message or teleport.
 */
package vrx.nexcore.module.homes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.HomeDto;
import vrx.nexcore.service.MessageService;

public final class HomesCommand implements TabExecutor {
    private final DatabaseManager database;
    private final MessageService messages;
    private final HomesService homesService;
    private final HomesGui homesGui;
    private final HomeTeleportService teleportService;

    public HomesCommand(
            DatabaseManager database,
            MessageService messages,
            HomesService homesService,
            HomesGui homesGui,
            HomeTeleportService teleportService
    ) {
        this.database = database;
        this.messages = messages;
        this.homesService = homesService;
        this.homesGui = homesGui;
        this.teleportService = teleportService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Matching uses the registered command name rather than the label, so aliases reach the
        // same branch; an unknown name returns false.
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "home" -> home(sender, args);
            case "homes" -> homes(sender, args);
            case "sethome" -> setHome(sender, args);
            case "delhome" -> deleteHome(sender, args);
            default -> false;
        };
    }

    private boolean home(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null || !has(player, "nexcore.homes.teleport")) return true;

        // With no argument the home named "home" is used; more than one argument is a usage error.
        String name = args.length == 0 ? "home" : args[0];
        if (args.length > 1) {
            messages.sendPlayer(player, "homes.usage-home");
            return true;
        }

        int separator = name.indexOf(':');
        // The owner:home form needs text on both sides of the first colon. "Steve:base" targets
        // Steve's home "base", while ":base" or "Steve:" fall through and are looked up as the
        // sender's own home with that literal name.
        if (separator > 0 && separator < name.length() - 1) {
            if (!player.hasPermission("nexcore.homes.others.teleport") && !player.hasPermission("nexcore.homes.admin")) {
                messages.sendPlayer(player, "no-permission");
                return true;
            }
            String targetName = name.substring(0, separator);
            String homeName = name.substring(separator + 1);
            // The owner is looked up by name in the database, so offline players can be targeted;
            // the callback moves to the main thread before it messages or teleports.
            database.players().findByName(targetName).whenComplete((target, error) -> database.onMainThread(() -> {
                if (error != null) {
                    messages.sendPlayer(player, "homes.database-error");
                    return;
                }
                if (target.isEmpty()) {
                    messages.sendPlayer(player, "homes.player-not-found", Map.of("player", targetName));
                    return;
                }
                // loadHome takes found, not-found and failure callbacks, and the failure message
                // depends on whether the database is connected.
                homesService.loadHome(target.get().uuid(), homeName,
                        home -> teleportService.teleport(player, home),
                        () -> messages.sendPlayer(player, "homes.not-found", Map.of("home", HomesService.normalizeName(homeName))),
                        () -> messages.sendPlayer(player, database.isConnected() ? "homes.database-error" : "homes.storage-not-ready"));
            }));
            return true;
        }

        homesService.loadHome(player.getUniqueId(), name,
                home -> teleportService.teleport(player, home),
                () -> messages.sendPlayer(player, "homes.not-found", Map.of("home", HomesService.normalizeName(name))),
                () -> messages.sendPlayer(player, database.isConnected() ? "homes.database-error" : "homes.storage-not-ready"));
        return true;
    }

    private boolean homes(CommandSender sender, String[] args) {
        if (args.length == 0) {
            Player player = requirePlayer(sender);
            if (player == null || !has(player, "nexcore.homes.list")) return true;
            // The player views their own homes from page 0; the admin branch below passes true
            // instead of false for the same flag.
            homesGui.open(player, player.getUniqueId(), player.getName(), false, 0);
            return true;
        }

        if (args.length == 1) {
            if (!sender.hasPermission("nexcore.homes.admin")) {
                messages.send(sender, "no-permission");
                return true;
            }
            // getPlayerExact means the target must be online and named exactly.
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                messages.send(sender, "homes.player-not-found", Map.of("player", args[0]));
                return true;
            }

            if (sender instanceof Player viewer) {
                homesGui.open(viewer, target.getUniqueId(), target.getName(), true, 0);
            } else {
                // The console cannot open a GUI, so it gets a title line with the count followed
                // by one line per home.
                homesService.loadHomes(target.getUniqueId(), homes -> {
                    messages.sendConsole("homes.console-list-title", Map.of(
                            "player", target.getName(),
                            "count", homes.size()
                    ));
                    for (HomeDto home : homes) {
                        messages.sendConsole("homes.console-list-entry", Map.of(
                                "home", home.name(),
                                "world", home.world()
                        ));
                    }
                }, () -> messages.sendConsole("homes.database-error"));
            }
            return true;
        }

        messages.send(sender, "homes.usage-homes");
        return true;
    }

    private boolean setHome(CommandSender sender, String[] args) {
        if (args.length == 1) {
            Player player = requirePlayer(sender);
            if (player == null || !has(player, "nexcore.homes.set")) return true;
            // The location is cloned so the saved home reflects where the player stood when the
            // command ran.
            homesService.setHome(player, player.getUniqueId(), player.getName(), args[0], player.getLocation().clone());
            return true;
        }

        if (args.length == 2) {
            if (!sender.hasPermission("nexcore.homes.admin")) {
                messages.send(sender, "no-permission");
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                messages.send(sender, "homes.player-not-found", Map.of("player", args[0]));
                return true;
            }

            // The target's position is captured now. An admin player goes through homesService as
            // the acting player, while the console path builds and saves the record itself.
            Location snapshot = target.getLocation().clone();
            if (sender instanceof Player admin) {
                homesService.setHome(admin, target.getUniqueId(), target.getName(), args[1], snapshot);
            } else {
                // The console path checks the connection first because it writes straight to
                // database.homes() rather than through homesService.
                if (!database.isConnected()) {
                    messages.sendConsole("homes.storage-not-ready");
                    return true;
                }
                // The new record carries id 0 and the current time, and its name is normalised
                // before validation.
                HomeDto home = new HomeDto(
                        0L,
                        target.getUniqueId(),
                        HomesService.normalizeName(args[1]),
                        snapshot.getWorld().getName(),
                        snapshot.getX(),
                        snapshot.getY(),
                        snapshot.getZ(),
                        snapshot.getYaw(),
                        snapshot.getPitch(),
                        System.currentTimeMillis()
                );
                if (!HomesService.isValidName(home.name())) {
                    messages.sendConsole("homes.invalid-name");
                    return true;
                }
                // The result is reported on the main thread: homes.set on success and
                // homes.database-error on any failure.
                database.homes().save(home).whenComplete((ignored, error) -> database.onMainThread(() -> messages.sendConsole(
                        error == null ? "homes.set" : "homes.database-error",
                        Map.of("home", home.name(), "player", target.getName())
                )));
            }
            return true;
        }

        messages.send(sender, "homes.usage-sethome");
        return true;
    }

    private boolean deleteHome(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null || !has(player, "nexcore.homes.delete")) return true;
        // delhome is player-only and takes exactly one argument.
        if (args.length != 1) {
            messages.sendPlayer(player, "homes.usage-delhome");
            return true;
        }
        homesService.deleteHome(player, args[0]);
        return true;
    }

    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) return player;
        // Non-players get the player-only message and null, which every caller treats as already
        // answered.
        messages.send(sender, "player-only");
        return null;
    }

    /**
     * After telling the player the permission is missing, this returns false so the caller just
     * stops.
     */
    private boolean has(Player player, String permission) {
        if (player.hasPermission(permission)) return true;
        messages.sendPlayer(player, "no-permission");
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName();
        // The admin forms of /homes and /sethome complete online player names for the first
        // argument.
        if (name.equals("homes") && args.length == 1 && sender.hasPermission("nexcore.homes.admin")) {
            return onlinePlayers(args[0]);
        }
        if (name.equals("sethome") && args.length == 1 && sender.hasPermission("nexcore.homes.admin")) {
            return onlinePlayers(args[0]);
        }
        // Beyond those, only /home and /delhome complete, and only for one argument from a player
        // sender.
        if (!name.equals("home") && !name.equals("delhome") || args.length != 1 || !(sender instanceof Player player)) {
            return List.of();
        }

        String input = args[0];
        if (name.equals("home")
                && input.contains(":")
                && (player.hasPermission("nexcore.homes.others.teleport") || player.hasPermission("nexcore.homes.admin"))) {
            // The input is split at the first colon. Suggestions are "Target:home" strings
            // filtered case-insensitively by the text after the colon, and the target must be
            // online since homes come from cachedHomes.
            int split = input.indexOf(':');
            String playerPart = input.substring(0, split);
            String homePart = input.substring(split + 1);
            Player target = Bukkit.getPlayerExact(playerPart);
            if (target == null) return List.of();
            String prefix = homePart.toLowerCase(Locale.ROOT);
            return homesService.cachedHomes(target.getUniqueId()).stream()
                    .map(h -> target.getName() + ":" + h.name())
                    .filter(v -> v.substring(v.indexOf(':') + 1).toLowerCase(Locale.ROOT).startsWith(prefix))
                    .sorted()
                    .toList();
        }

        // Suggestions for the player's own homes match the typed prefix case-insensitively and are
        // sorted.
        String prefix = input.toLowerCase(Locale.ROOT);
        return homesService.cachedHomes(player.getUniqueId()).stream()
                .map(v -> v.name())
                .filter(v -> v.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted()
                .toList();
    }

    private List<String> onlinePlayers(String prefix) {
        // Online names are matched on a case-insensitive prefix, so an empty prefix lists every
        // online player.
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)) out.add(player.getName());
        }
        return out;
    }
}
