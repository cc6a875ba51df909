/*
 * Handles /whitelist for holders of a single node. "list" reads the Bukkit whitelist directly. For
 * "add" and "remove" the target is resolved from the online players first, then from the player
 * table by name, and otherwise through Bukkit by the name given. The table lookup completes
 * asynchronously, and the change is applied back on the main thread via
 * DatabaseManager.onMainThread. set() compares the current state first, so a repeated add or
 * remove is reported instead of being written again.
 */
package vrx.nexcore.module.whitelist;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.service.MessageService;

/** /whitelist add|remove|list on the server's whitelist; offline names are looked up in the player table. */
public final class WhitelistCommand implements TabExecutor {
    private static final String PERMISSION = "nexcore.whitelist.manage";

    private final DatabaseManager database;
    private final MessageService messages;

    public WhitelistCommand(DatabaseManager database, MessageService messages) {
        this.database = Objects.requireNonNull(database, "database");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            messages.send(sender, "no-permission");
            return true;
        }
        // No arguments give an empty subcommand, which falls through to the usage message.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // "list" needs exactly one argument; "list x" also gets the usage message.
        if (sub.equals("list") && args.length == 1) {
            // Entries with no known name are dropped, so the count covers only named players;
            // sorting ignores case.
            List<String> names = Bukkit.getWhitelistedPlayers().stream().map(OfflinePlayer::getName).filter(Objects::nonNull)
                    .sorted(String.CASE_INSENSITIVE_ORDER).toList();
            messages.send(sender, names.isEmpty() ? "whitelist.empty" : "whitelist.list", Map.of("count", names.size(), "players", String.join(", ", names)));
        } else if ((sub.equals("add") || sub.equals("remove")) && args.length == 2) {
            boolean add = sub.equals("add");
            // An exact online match is applied at once without touching the database.
            Player online = Bukkit.getPlayerExact(args[1]);
            if (online != null) {
                set(sender, online, add);
                return true;
            }
            // A stored row supplies the UUID; with no row, Bukkit resolves the typed name instead.
            database.players().findByName(args[1]).whenComplete((found, error) -> database.onMainThread(() -> {
                if (error != null) messages.send(sender, "whitelist.error");
                else set(sender, found.isEmpty() ? Bukkit.getOfflinePlayer(args[1]) : Bukkit.getOfflinePlayer(found.get().uuid()), add);
            }));
        } else {
            messages.send(sender, "whitelist.usage", Map.of("usage", command.getUsage()));
        }
        return true;
    }

    private void set(CommandSender sender, OfflinePlayer player, boolean add) {
        // Falls back to the UUID text when Bukkit knows no name for the player.
        String name = player.getName() == null ? player.getUniqueId().toString() : player.getName();
        // No change is made when the state already matches; adding a listed player reports
        // already-listed.
        if (player.isWhitelisted() == add) {
            messages.send(sender, add ? "whitelist.already-listed" : "whitelist.not-listed", Map.of("player", name));
            return;
        }
        player.setWhitelisted(add);
        messages.send(sender, add ? "whitelist.added" : "whitelist.removed", Map.of("player", name));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(PERMISSION)) return List.of();
        if (args.length == 1) return SuggestionService.filter(List.of("add", "remove", "list"), args[0]);
        // Add suggests online players, while remove suggests currently whitelisted names.
        if (args.length == 2 && args[0].equalsIgnoreCase("add")) return SuggestionService.onlinePlayers(args[1]);
        if (args.length == 2 && args[0].equalsIgnoreCase("remove")) {
            return SuggestionService.filter(Bukkit.getWhitelistedPlayers().stream().map(OfflinePlayer::getName).filter(Objects::nonNull).toList(), args[1]);
        }
        return List.of();
    }
}
