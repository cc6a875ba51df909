/*
 * Routes five player-only commands by their lower-cased registered name, which picks both the
 * permission node and the handler; browsing and admin editing are handed to WarpsGui. Lookups,
 * saves and deletes go through WarpService futures that may finish on another thread, so each
 * reply is moved back with DatabaseManager.onMainThread before a message is sent or a teleport
 * starts. Tab completion offers cached warp names and hides protected ones unless the sender holds
 * the admin node or that warp's own node.
 */
package vrx.nexcore.module.warps;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.WarpDto;
import vrx.nexcore.service.MessageService;

/** Handles /warp, /warps, /setwarp, /delwarp and /warpadmin. */
public final class WarpsCommand implements TabExecutor {
    private final DatabaseManager database;
    private final MessageService messages;
    private final WarpService warps;
    private final WarpTeleportService teleports;
    private final WarpsGui gui;

    public WarpsCommand(DatabaseManager database, MessageService messages, WarpService warps, WarpTeleportService teleports, WarpsGui gui) {
        this.database = Objects.requireNonNull(database, "database");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.warps = Objects.requireNonNull(warps, "warps");
        this.teleports = Objects.requireNonNull(teleports, "teleports");
        this.gui = Objects.requireNonNull(gui, "gui");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get the player-only message; returning true keeps
        // Bukkit from also printing the usage text.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        // The registered command name is used, not the label typed, so any alias behaves like its
        // command.
        String name = command.getName().toLowerCase(Locale.ROOT);
        // The permission check runs before dispatch; a name not listed in permission() needs the
        // admin node.
        if (!player.hasPermission(permission(name))) {
            messages.sendPlayer(player, "no-permission");
            return true;
        }
        switch (name) {
            case "warp" -> warp(player, args);
            case "warps" -> gui.openBrowser(player, null, 0);
            case "setwarp" -> setWarp(player, args);
            case "delwarp" -> deleteWarp(player, args);
            case "warpadmin" -> {
                // With no argument the admin list opens; otherwise only the first argument,
                // lower-cased, selects the warp to edit, and extra arguments are ignored.
                if (args.length == 0) gui.openAdmin(player, 0);
                else gui.openEditor(player, args[0].toLowerCase(Locale.ROOT));
            }
            default -> {
                // Reached only when this executor serves a command not listed above; false makes
                // Bukkit show that command's usage.
                return false;
            }
        }
        return true;
    }

    private void warp(Player player, String[] args) {
        if (args.length != 1) {
            messages.sendPlayer(player, "warps.usage-warp");
            return;
        }
        // Lower-casing first makes "Spawn" and "spawn" the same warp for both validation and
        // lookup.
        String name = args[0].toLowerCase(Locale.ROOT);
        // A name that fails validation is reported as not found, and the database is never queried
        // for it.
        if (!warps.validName(name)) {
            messages.sendPlayer(player, "warps.not-found", Map.of("warp", name));
            return;
        }
        // The player may log out while the query runs, so the teleport checks isOnline; the error
        // and not-found messages are sent regardless.
        warps.find(name).whenComplete((found, error) -> database.onMainThread(() -> {
            if (error != null) messages.sendPlayer(player, "warps.database-error");
            else if (found.isEmpty()) messages.sendPlayer(player, "warps.not-found", Map.of("warp", name));
            else if (player.isOnline()) teleports.teleport(player, found.get());
        }));
    }

    private void setWarp(Player player, String[] args) {
        if (args.length != 1) {
            messages.sendPlayer(player, "warps.usage-setwarp");
            return;
        }
        // The argument is validated and saved as typed; the confirmation uses the name returned in
        // the saved record.
        if (!warps.validName(args[0])) {
            messages.sendPlayer(player, "warps.invalid-name");
            return;
        }
        // The clone fixes the position at the moment the command ran.
        warps.setLocation(args[0], player.getLocation().clone()).whenComplete((saved, error) -> database.onMainThread(() -> {
            if (error != null) messages.sendPlayer(player, "warps.database-error");
            else messages.sendPlayer(player, "warps.set", Map.of("warp", saved.name()));
        }));
    }

    private void deleteWarp(Player player, String[] args) {
        if (args.length != 1) {
            messages.sendPlayer(player, "warps.usage-delwarp");
            return;
        }
        String name = args[0].toLowerCase(Locale.ROOT);
        // The future's boolean chooses the reply: false means no warp of that name existed and
        // sends the not-found message.
        warps.delete(name).whenComplete((deleted, error) -> database.onMainThread(() -> {
            if (error != null) messages.sendPlayer(player, "warps.database-error");
            else messages.sendPlayer(player, deleted ? "warps.deleted" : "warps.not-found", Map.of("warp", name));
        }));
    }

    private static String permission(String command) {
        return switch (command) {
            case "warp" -> "nexcore.warps.use";
            case "warps" -> "nexcore.warps.list";
            case "setwarp" -> "nexcore.warps.set";
            case "delwarp" -> "nexcore.warps.delete";
            // Covers warpadmin and any other name, so an unlisted command falls back to the admin
            // node.
            default -> "nexcore.warps.admin";
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        // Only the first argument is completed; /warps and /setwarp get no suggestions, and a
        // sender without the command's node gets an empty list.
        if (args.length != 1 || name.equals("warps") || name.equals("setwarp") || !sender.hasPermission(permission(name))) return List.of();
        boolean admin = sender.hasPermission("nexcore.warps.admin");
        // A protected warp named "vault" is listed only for admins or senders holding
        // nexcore.warp.vault (prefix "warp", not "warps"); unprotected warps are listed for
        // everyone.
        List<String> visible = warps.cachedWarps().stream()
                .filter(warp -> admin || !warp.protectedWarp() || sender.hasPermission("nexcore.warp." + warp.name()))
                .map(WarpDto::name)
                .toList();
        // The visible names are narrowed against the partial argument by SuggestionService.filter.
        return SuggestionService.filter(visible, args[0]);
    }
}
