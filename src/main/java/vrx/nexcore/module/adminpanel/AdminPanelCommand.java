/*
 * Handles /adminpanel. The sender must be a player with nexcore.adminpanel.use. No argument opens
 * the home page, one name opens that player's page, and more arguments get the usage message. Tab
 * completion, for permitted senders, offers online player names merged with every cached player.
 */
package vrx.nexcore.module.adminpanel;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.PlayerDto;
import vrx.nexcore.main;
import vrx.nexcore.service.MessageService;

/** /adminpanel opens the admin panel home; /adminpanel player opens that player's page. */
public final class AdminPanelCommand implements TabExecutor {
    private final AdminPanelService service;
    private final DatabaseManager database;

    public AdminPanelCommand(AdminPanelService service, DatabaseManager database) {
        this.service = Objects.requireNonNull(service, "service");
        this.database = Objects.requireNonNull(database, "database");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The message service is taken from the running NexCore plugin on each call. When that
        // plugin is not the main class, error replies are skipped silently and the command still
        // returns true.
        MessageService messages = Bukkit.getPluginManager().getPlugin("NexCore") instanceof main core ? core.getMessageService() : null;
        if (!(sender instanceof Player player)) {
            if (messages != null) messages.send(sender, "player-only");
            return true;
        }
        if (!player.hasPermission("nexcore.adminpanel.use")) {
            if (messages != null) messages.send(player, "no-permission");
            return true;
        }
        if (args.length == 0) service.openHome(player);
        else if (args.length == 1) service.openPlayerByName(player, args[0]);
        else if (messages != null) messages.send(player, "admin-panel.usage");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1 || !sender.hasPermission("nexcore.adminpanel.use")) return List.of();
        // The case-insensitive TreeSet sorts names and drops case variants. Online names are added
        // first, so "Steve" online and "steve" in the cache yield the single entry "Steve".
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
        for (PlayerDto player : database.playerCache().snapshot()) names.add(player.name());
        return SuggestionService.filter(names, args[0]);
    }
}
