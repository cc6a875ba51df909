/*
 * Parses the /ticket and /tickets commands, checks the sender type and permissions, and hands each
 * valid request to TicketsService, replying with a MessageService key on every rejected path.
 * onCommand routes by command name, and the subcommand handlers share the id helper to parse
 * ticket numbers. Tab completion offers only the subcommands the sender's permissions allow. Every
 * path returns true, so the server never prints the registered usage string itself; all usage
 * feedback comes from message keys.
 */
package vrx.nexcore.module.tickets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.service.MessageService;

public final class TicketsCommand implements TabExecutor {
    private final TicketsService service;
    private final MessageService msg;

    public TicketsCommand(TicketsService service, MessageService msg) {
        this.service = service;
        this.msg = msg;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // One executor instance serves both commands, so any command name other than tickets (in
        // practice ticket) goes to the subcommand handler.
        if (command.getName().equalsIgnoreCase("tickets")) return tickets(sender, args);
        return ticket(sender, args);
    }

    private boolean tickets(CommandSender sender, String[] args) {
        // The staff argument is checked before the player-only check, so /tickets staff also works
        // from the console: a player gets the staff GUI, and any other sender gets a text list.
        if (args.length == 1 && args[0].equalsIgnoreCase("staff")) {
            if (!sender.hasPermission("nexcore.tickets.staff")) {
                msg.send(sender, "tickets.no-permission");
                return true;
            }
            if (sender instanceof Player player) service.openStaff(player); else service.listConsole(sender);
            return true;
        }
        // Any other argument count, or a single word that isn't staff, is rejected before the
        // player and permission checks.
        if (args.length != 0) {
            msg.send(sender, "tickets.tickets-usage");
            return true;
        }
        if (!(sender instanceof Player player)) {
            msg.send(sender, "tickets.player-only");
            return true;
        }
        if (!sender.hasPermission("nexcore.tickets.use")) {
            msg.send(sender, "tickets.no-permission");
            return true;
        }
        service.openPlayer(player);
        return true;
    }

    private boolean ticket(CommandSender sender, String[] args) {
        if (args.length < 1) {
            msg.send(sender, "tickets.usage");
            return true;
        }
        // Lowering with Locale.ROOT keeps subcommand matching independent of the server locale.
        // Arrow cases don't fall through, and each one ends at the shared return true.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                if (!(sender instanceof Player player)) {
                    msg.send(sender, "tickets.player-only");
                    return true;
                }
                if (!sender.hasPermission("nexcore.tickets.create")) {
                    msg.send(sender, "tickets.no-permission");
                    return true;
                }
                if (args.length < 2) {
                    msg.send(sender, "tickets.create-usage");
                    return true;
                }
                // Everything after the word create is joined with single spaces, so /ticket create
                // my item vanished stores the text my item vanished.
                service.create(player, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
            }
            case "claim" -> {
                // A console sender gets the no-permission message here rather than player-only,
                // because claiming needs a Player to pass to the service.
                if (!(sender instanceof Player player) || !sender.hasPermission("nexcore.tickets.claim")) {
                    msg.send(sender, "tickets.no-permission");
                    return true;
                }
                Long id = id(args, 1, sender);
                if (id != null) service.claim(player, id);
            }
            case "reply" -> {
                // The staff node alone is enough even without the reply node; close below follows
                // the same rule.
                if (!sender.hasPermission("nexcore.tickets.reply") && !sender.hasPermission("nexcore.tickets.staff")) {
                    msg.send(sender, "tickets.no-permission");
                    return true;
                }
                // The id is parsed before the message text is checked, so /ticket reply abc
                // reports an invalid id, while /ticket reply 5 reports reply usage.
                Long id = id(args, 1, sender);
                if (id == null) return true;
                if (args.length < 3) {
                    msg.send(sender, "tickets.reply-usage");
                    return true;
                }
                service.reply(sender, id, String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
            }
            case "close" -> {
                if (!sender.hasPermission("nexcore.tickets.close") && !sender.hasPermission("nexcore.tickets.staff")) {
                    msg.send(sender, "tickets.no-permission");
                    return true;
                }
                Long id = id(args, 1, sender);
                if (id != null) service.close(sender, id);
            }
            default -> msg.send(sender, "tickets.usage");
        }
        return true;
    }

    /**
     * Returns the number at pos, or null after it has already messaged the sender, so callers only
     * need to stop on null. Any long is accepted, including zero and negatives. A value too large
     * for a long, such as 99999999999999999999, fails parseLong and is reported as an invalid id.
     */
    private Long id(String[] args, int pos, CommandSender sender) {
        if (args.length <= pos) {
            msg.send(sender, "tickets.id-usage");
            return null;
        }
        try {
            return Long.parseLong(args[pos]);
        } catch (NumberFormatException ex) {
            msg.send(sender, "tickets.invalid-id", Map.of("id", args[pos]));
            return null;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Without the staff permission this falls through to the next check, which fails on the
        // command name, so such senders get no suggestions.
        if (command.getName().equalsIgnoreCase("tickets") && args.length == 1 && sender.hasPermission("nexcore.tickets.staff")) {
            return List.of("staff").stream().filter(name -> name.startsWith(args[0].toLowerCase())).toList();
        }
        if (command.getName().equalsIgnoreCase("ticket") && args.length == 1) {
            List<String> list = new ArrayList<>();
            if (sender.hasPermission("nexcore.tickets.create")) list.add("create");
            if (sender.hasPermission("nexcore.tickets.claim")) list.add("claim");
            if (sender.hasPermission("nexcore.tickets.reply") || sender.hasPermission("nexcore.tickets.staff")) list.add("reply");
            if (sender.hasPermission("nexcore.tickets.close") || sender.hasPermission("nexcore.tickets.staff")) list.add("close");
            // Filtering by prefix means typing cl suggests both claim and close when both are
            // permitted. Only the first argument is ever completed.
            return list.stream().filter(x -> x.startsWith(args[0].toLowerCase())).toList();
        }
        return List.of();
    }
}
