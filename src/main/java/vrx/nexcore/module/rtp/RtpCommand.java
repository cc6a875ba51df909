/*
 * Handles /rtp. After the base permission check, no argument teleports the sender within their own
 * world, and a single argument is tried first as an online player name and then as a world name.
 * Because of this order, a name that matches both goes to the player when the sender may teleport
 * others. Tab completion offers players, worlds or both, according to the same permissions.
 */
package vrx.nexcore.module.rtp;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.service.MessageService;

public final class RtpCommand implements TabExecutor {

    private final MessageService messages;
    private final RtpService service;

    public RtpCommand(MessageService messages, RtpService service) {
        this.messages = messages;
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("nexcore.rtp.use")) {
            messages.send(sender, "no-permission");
            return true;
        }

        // Console has no world of its own, so it gets the usage message.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                service.teleport(player, player.getWorld(), player);
                return true;
            }
            messages.send(sender, "rtp.usage");
            return true;
        }

        if (args.length != 1) {
            messages.send(sender, "rtp.usage");
            return true;
        }

        String value = args[0];
        Player target = Bukkit.getPlayerExact(value);
        // Without rtp.others a matching player is skipped, and the argument falls through to the
        // world lookup.
        if (target != null && sender.hasPermission("nexcore.rtp.others")) {
            if (sender instanceof Player actor) {
                service.teleport(target, target.getWorld(), actor);
            } else {
                service.teleport(target, target.getWorld(), sender);
            }
            return true;
        }

        World world = Bukkit.getWorld(value);
        if (world != null) {
            if (sender instanceof Player player) {
                // A world argument needs rtp.world; console cannot use it because there is no
                // player to move.
                if (!sender.hasPermission("nexcore.rtp.world")) {
                    messages.send(sender, "no-permission");
                    return true;
                }
                service.teleport(player, world, player);
                return true;
            }
            messages.send(sender, "rtp.usage");
            return true;
        }

        // Reached when no world matched: a player was found but rtp.others was missing, so the
        // sender gets no-permission instead of unknown-target.
        if (target != null) {
            messages.send(sender, "no-permission");
        } else {
            messages.send(sender, "rtp.unknown-target", Map.of("target", value));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions are given only for the first argument.
        if (args.length != 1) {
            return List.of();
        }
        boolean worlds = sender.hasPermission("nexcore.rtp.world");
        boolean players = sender.hasPermission("nexcore.rtp.others");
        if (worlds && players) {
            return SuggestionService.onlinePlayersAndWorlds(args[0]);
        }
        if (worlds) {
            return SuggestionService.worlds(args[0]);
        }
        if (players) {
            return SuggestionService.onlinePlayers(args[0]);
        }
        return List.of();
    }
}
