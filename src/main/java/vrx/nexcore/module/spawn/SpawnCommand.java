/*
 * One executor serves /spawn and /setspawn and chooses between them by the registered command
 * name. /spawn checks the argument count and the permission, resolves the target player and passes
 * the sender to SpawnService.teleport as the requester. The service uses the requester to decide
 * on the delay and to choose who gets messages. /setspawn needs a player with the set permission
 * and a scope, which defaults to global. Tab completion follows the same split between the two
 * commands.
 */
package vrx.nexcore.module.spawn;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.service.MessageService;

/** Handles /spawn [player] and /setspawn [global|world]. */
public final class SpawnCommand implements TabExecutor {
    private final SpawnService spawns;
    private final MessageService messages;

    public SpawnCommand(SpawnService spawns, MessageService messages) {
        this.spawns = Objects.requireNonNull(spawns, "spawns");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return command.getName().equalsIgnoreCase("setspawn") ? setSpawn(sender, args) : spawn(sender, args);
    }

    private boolean spawn(CommandSender sender, String[] args) {
        // && binds tighter than ||, so two or more arguments are rejected. A non-player with no
        // arguments is also rejected, because it has no self to teleport.
        if (args.length > 1 || args.length == 0 && !(sender instanceof Player)) {
            messages.send(sender, "spawn.usage-spawn");
            return true;
        }
        // No argument means a self-teleport and checks the use permission. A named target checks
        // the others permission instead.
        if (!sender.hasPermission(args.length == 0 ? "nexcore.spawn.use" : "nexcore.spawn.others")) {
            messages.send(sender, "no-permission");
            return true;
        }
        Player target = args.length == 0 ? (Player) sender : Bukkit.getPlayerExact(args[0]);
        // The sender is never null, so a null target only occurs when args[0] exists, which makes
        // the lookup safe.
        if (target == null) {
            messages.send(sender, "spawn.player-not-found", Map.of("player", args[0]));
            return true;
        }
        spawns.teleport(target, sender);
        return true;
    }

    private boolean setSpawn(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        if (!player.hasPermission("nexcore.spawn.set")) {
            messages.sendPlayer(player, "no-permission");
            return true;
        }
        // Lowercasing with Locale.ROOT makes "WORLD" and "Global" valid. For example, "/setspawn
        // here" or a second argument leads to the usage message.
        String scope = args.length == 0 ? "global" : args[0].toLowerCase(Locale.ROOT);
        if (args.length > 1 || !scope.equals("global") && !scope.equals("world")) {
            messages.sendPlayer(player, "spawn.usage-setspawn");
            return true;
        }
        spawns.setSpawn(player, scope.equals("world"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) return List.of();
        if (command.getName().equalsIgnoreCase("setspawn")) return SuggestionService.filter(List.of("global", "world"), args[0]);
        // Player-name suggestions go only to senders allowed to teleport others.
        return sender.hasPermission("nexcore.spawn.others") ? SuggestionService.onlinePlayers(args[0]) : List.of();
    }
}
