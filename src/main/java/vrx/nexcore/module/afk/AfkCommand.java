/*
 * Toggles AFK state through the service, stamped with the current time. With no argument it
 * toggles the sender, who must be a player with nexcore.afk.use. With one argument it toggles an
 * online player matched by exact name, which needs nexcore.afk.others. More than one argument gets
 * the usage message.
 */
package vrx.nexcore.module.afk;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.service.MessageService;

/** /afk toggles the sender's AFK state, /afk &lt;player&gt; another player's. */
public final class AfkCommand implements TabExecutor {
    private final AfkService service;
    private final MessageService messages;

    public AfkCommand(AfkService service, MessageService messages) {
        this.service = Objects.requireNonNull(service, "service");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length > 1) {
            messages.send(sender, "afk.usage");
            return true;
        }
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                messages.send(sender, "player-only");
                return true;
            }
            if (!player.hasPermission("nexcore.afk.use")) {
                messages.sendPlayer(player, "no-permission");
                return true;
            }
            // Toggling yourself sends no reply from here; the returned state is ignored.
            service.toggle(player, System.currentTimeMillis());
            return true;
        }
        if (!sender.hasPermission("nexcore.afk.others")) {
            messages.send(sender, "no-permission");
            return true;
        }
        // getPlayerExact needs the full name (case-insensitive), so a partial name is reported as
        // not found.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            messages.send(sender, "afk.player-not-found", Map.of("player", args[0]));
            return true;
        }
        boolean afk = service.toggle(target, System.currentTimeMillis());
        // The state returned by toggle picks the reply: true means the target is now AFK.
        messages.send(sender, afk ? "afk.other-enabled" : "afk.other-disabled", Map.of("player", target.getName()));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Names are suggested only with the others permission, because only that path takes an
        // argument.
        return args.length == 1 && sender.hasPermission("nexcore.afk.others") ? SuggestionService.onlinePlayers(args[0]) : List.of();
    }
}
