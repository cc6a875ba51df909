/*
 * Runs the broadcast commands by routing each registered command name to its own handler, which
 * checks the sender's permission, validates the arguments, hands the work to BroadcastService and
 * reports back through MessageService. The targets helper resolves "all" or a single player name
 * and returns null once it has already told the sender what went wrong, so callers just stop.
 * Toggling autobroadcast writes the config file first and then reloads the service from it. Tab
 * completion offers subcommands, player names, flags and world names for the first argument, plus
 * world names after "--world".
 */
package vrx.nexcore.module.broadcast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.service.MessageService;

public final class BroadcastsCommand implements TabExecutor {
    private final ConfigService configs;
    private final MessageService messages;
    private final BroadcastService service;

    public BroadcastsCommand(ConfigService configs, MessageService messages, BroadcastService service) {
        this.configs = configs;
        this.messages = messages;
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // getName is the registered command name rather than the typed label, so "broadcast" and
        // "announce" share one handler; returning false for any other name makes Bukkit show the
        // plugin.yml usage.
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "broadcast", "announce" -> broadcast(sender, args);
            case "title" -> title(sender, args);
            case "actionbar" -> actionbar(sender, args);
            case "bossbarmsg" -> bossbar(sender, args);
            case "autobroadcast" -> autobroadcast(sender, args);
            default -> false;
        };
    }

    private boolean broadcast(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nexcore.broadcasts.broadcast")) {
            return noPermission(sender);
        }
        if (args.length == 0) {
            return usage(sender, "/broadcast [--world <world>] [--network] <message>");
        }
        boolean network = false;
        String world = "*";
        int index = 0;
        // Only leading "--" arguments are read as flags, and an unrecognised one ends flag parsing
        // and becomes part of the text. For example "--world lobby --network Hi all" gives world
        // "lobby", network true, index 3 and text "Hi all", while "--foo hi" sends "--foo hi".
        while (index < args.length && args[index].startsWith("--")) {
            if (args[index].equalsIgnoreCase("--network")) {
                // The network permission is checked when the flag is read, so a refused sender
                // never reaches the service.
                if (!sender.hasPermission("nexcore.broadcasts.network")) {
                    return noPermission(sender);
                }
                network = true;
                index++;
            } else if (args[index].equalsIgnoreCase("--world")) {
                if (index + 1 >= args.length) {
                    return usage(sender, "/broadcast --world <world> <message>");
                }
                world = args[index + 1];
                // An unknown world ends the command with a message instead of falling back to "*".
                if (Bukkit.getWorld(world) == null) {
                    messages.send(sender, "broadcasts.unknown-world", Map.of("world", world));
                    return true;
                }
                index += 2;
            } else {
                break;
            }
        }
        // Flags with nothing after them, such as a lone "--network", have no message text and get
        // the usage line.
        if (index >= args.length) {
            return usage(sender, "/broadcast [--world <world>] [--network] <message>");
        }
        String text = join(args, index);
        // The service's IllegalStateException is reported as network-unavailable, and its message
        // fills the "reason" placeholder.
        try {
            service.broadcastChat(text, world, network);
            messages.send(sender, network ? "broadcasts.sent-network" : "broadcasts.sent");
        } catch (IllegalStateException ex) {
            messages.send(sender, "broadcasts.network-unavailable", Map.of("reason", ex.getMessage()));
        }
        return true;
    }

    private boolean title(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nexcore.broadcasts.title")) {
            return noPermission(sender);
        }
        // At least a target and one word of text are needed.
        if (args.length < 2) {
            return usage(sender, "/title <player|all> <title> [| subtitle]");
        }
        Collection<Player> targets = targets(sender, args[0]);
        if (targets == null) {
            return true;
        }
        String joined = join(args, 1);
        // Splitting stops at the first '|', so "Hello | big | world" gives title "Hello" and
        // subtitle "big | world". With no '|' the subtitle is empty.
        String[] split = joined.split("\\|", 2);
        service.sendTitle(targets, split[0].trim(), split.length > 1 ? split[1].trim() : "");
        messages.send(sender, "broadcasts.sent");
        return true;
    }

    private boolean actionbar(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nexcore.broadcasts.actionbar")) {
            return noPermission(sender);
        }
        if (args.length < 2) {
            return usage(sender, "/actionbar <player|all> <message>");
        }
        Collection<Player> targets = targets(sender, args[0]);
        if (targets == null) {
            return true;
        }
        service.sendActionbar(targets, join(args, 1));
        messages.send(sender, "broadcasts.sent");
        return true;
    }

    private boolean bossbar(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nexcore.broadcasts.bossbar")) {
            return noPermission(sender);
        }
        if (args.length < 3) {
            return usage(sender, "/bossbarmsg <player|all> <duration> <message>");
        }
        Collection<Player> targets = targets(sender, args[0]);
        if (targets == null) {
            return true;
        }
        Duration duration;
        // A NumberFormatException from parseDuration on an oversized digit string is also an
        // IllegalArgumentException, so it is reported here as an invalid duration too.
        try {
            duration = parseDuration(args[1]);
        } catch (IllegalArgumentException ex) {
            messages.send(sender, "broadcasts.invalid-duration", Map.of("value", args[1]));
            return true;
        }
        service.sendBossbar(targets, join(args, 2), duration.toMillis());
        messages.send(sender, "broadcasts.sent");
        return true;
    }

    private boolean autobroadcast(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nexcore.broadcasts.autobroadcast")) {
            return noPermission(sender);
        }
        // With no arguments or "status", the handler shows the current settings. A negative time
        // until the next auto broadcast is shown as "-".
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            long next = service.millisUntilNextAuto();
            messages.send(sender, "broadcasts.auto-status", Map.of(
                    "enabled", service.settings().autoEnabled(),
                    "mode", service.settings().mode().name().toLowerCase(Locale.ROOT),
                    "count", service.settings().scheduled().size(),
                    "next", next < 0 ? "-" : formatDuration(next)
            ));
            return true;
        }
        if (args[0].equalsIgnoreCase("next")) {
            try {
                // Runs the next automatic broadcast right away, and it can fail the same way a
                // network chat broadcast does.
                service.tickAutoNow();
                messages.send(sender, "broadcasts.auto-next");
            } catch (IllegalStateException ex) {
                messages.send(sender, "broadcasts.network-unavailable", Map.of("reason", ex.getMessage()));
            }
            return true;
        }
        if (args[0].equalsIgnoreCase("on") || args[0].equalsIgnoreCase("off")) {
            boolean enabled = args[0].equalsIgnoreCase("on");
            // The flag is saved before BroadcastsSettings.load reads the configs, so the reloaded
            // service picks up the new value.
            configs.setAndSave(ConfigFile.MODULES, "modules.broadcasts.autobroadcast.enabled", enabled);
            service.reload(BroadcastsSettings.load(configs));
            messages.send(sender, enabled ? "broadcasts.auto-enabled" : "broadcasts.auto-disabled");
            return true;
        }
        return usage(sender, "/autobroadcast <on|off|status|next>");
    }

    /**
     * Returns null after messaging the sender about a missing permission or an unknown player.
     * "all" needs its own permission and takes a snapshot list of the players online at that
     * moment.
     */
    private Collection<Player> targets(CommandSender sender, String value) {
        if (value.equalsIgnoreCase("all")) {
            if (!sender.hasPermission("nexcore.broadcasts.all")) {
                noPermission(sender);
                return null;
            }
            return List.copyOf(Bukkit.getOnlinePlayers());
        }
        Player player = Bukkit.getPlayerExact(value);
        if (player == null) {
            messages.send(sender, "broadcasts.player-not-found", Map.of("player", value));
            return null;
        }
        return List.of(player);
    }

    private boolean noPermission(CommandSender sender) {
        messages.send(sender, "no-permission");
        return true;
    }

    private boolean usage(CommandSender sender, String usage) {
        messages.send(sender, "broadcasts.usage", Map.of("usage", usage));
        return true;
    }

    /**
     * Joins args[start..] with single spaces, so any extra spacing the typist used is lost. A
     * start at or past the end gives "".
     */
    private String join(String[] args, int start) {
        StringBuilder out = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (i > start) {
                out.append(' ');
            }
            out.append(args[i]);
        }
        return out.toString();
    }

    /**
     * The input must be digits followed by exactly one unit, e.g. "90s" gives 90 seconds and "2h"
     * gives 2 hours. "ms" is tested before "s" because "500ms" also ends with "s".
     */
    private Duration parseDuration(String value) {
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (!v.matches("\\d+(ms|s|m|h)")) {
            throw new IllegalArgumentException("duration");
        }
        // Dropping every non-digit leaves just the number, since the regex allows only digits
        // before the unit.
        long number = Long.parseLong(v.replaceAll("[^0-9]", ""));
        if (v.endsWith("ms")) {
            return Duration.ofMillis(number);
        }
        if (v.endsWith("s")) {
            return Duration.ofSeconds(number);
        }
        if (v.endsWith("m")) {
            return Duration.ofMinutes(number);
        }
        return Duration.ofHours(number);
    }

    /**
     * Shows seconds below a minute, minutes and seconds below an hour, and hours and minutes above
     * that. For example 45000 gives "45s", 125000 gives "2m 5s" and 3725000 gives "1h 2m".
     * Negative input is clamped to "0s".
     */
    private String formatDuration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        if (seconds < 60) {
            return seconds + "s";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + "m " + (seconds % 60) + "s";
        }
        return (minutes / 60) + "h " + (minutes % 60) + "m";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("autobroadcast") && args.length == 1) {
            return filter(args[0], List.of("on", "off", "status", "next"));
        }
        if ((name.equals("title") || name.equals("actionbar") || name.equals("bossbarmsg")) && args.length == 1) {
            List<String> values = new ArrayList<>();
            values.add("all");
            for (Player player : Bukkit.getOnlinePlayers()) {
                values.add(player.getName());
            }
            return filter(args[0], values);
        }
        if ((name.equals("broadcast") || name.equals("announce")) && args.length == 1) {
            // "--network" is suggested only while the service reports the network as available.
            // The command itself still relies on the service throwing when it is not.
            return filter(args[0], service.networkAvailable() ? List.of("--world", "--network") : List.of("--world"));
        }
        if ((name.equals("broadcast") || name.equals("announce")) && args.length == 2 && args[0].equalsIgnoreCase("--world")) {
            return filter(args[1], Bukkit.getWorlds().stream().map(WorldInfo::getName).toList());
        }
        return List.of();
    }

    /**
     * Matching is a case-insensitive prefix test, so empty input returns every value.
     */
    private List<String> filter(String input, List<String> values) {
        String prefix = input.toLowerCase(Locale.ROOT);
        return values.stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}
