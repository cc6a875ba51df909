/*
 * Turns /nick and /realname into nickname changes and lookups. The command name picks the path;
 * /nick then branches on argument count, where one argument acts on the sender and two act on a
 * named online player for admins. Edits pass NicknameService.validate before any storage call.
 * Each storage result is handled in a future callback that hops to the main thread through
 * DatabaseManager.onMainThread before it touches players or sends messages. Tab completion offers
 * only the admin forms.
 */
package vrx.nexcore.module.nicknames;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.repository.NicknameRepository;
import vrx.nexcore.service.MessageService;

/** Handles public nick commands, realname lookup and admin target mode. */
public final class NicknameCommand implements TabExecutor {
    private final DatabaseManager database;
    private final MessageService messages;
    private final NicknameService service;
    private final NicknameSettings settings;

    /**
     * Creates the nickname command executor.
     */
    public NicknameCommand(DatabaseManager database, MessageService messages, NicknameService service, NicknameSettings settings) { this.database = database; this.messages = messages; this.service = service; this.settings = settings; }

    /**
     * Realname is checked before the Player test, so console senders can use it, while /nick needs
     * a player. Arguments after the second are ignored, and off matches in any case, so /nick off
     * always removes the nickname rather than setting one called off.
     */
    @Override
    /**
     * Handles command execution for nickname set, remove and lookup commands.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("realname")) return realname(sender, args);
        if (sender instanceof Player actor) {
            if (!actor.hasPermission("nexcore.nicknames.use")) {
                messages.send(actor, "nicknames.no-permission");
                return true;
            }
            if (args.length == 0) {
                messages.send(actor, "nicknames.usage");
                return true;
            }
            if (args.length == 1) {
                if (args[0].equalsIgnoreCase("off")) return remove(actor, actor);
                return set(actor, actor, args[0]);
            }
            if (!actor.hasPermission("nexcore.nicknames.admin")) {
                messages.send(actor, "nicknames.no-permission");
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                messages.send(actor, "nicknames.player-not-found", Map.of("player", args[0]));
                return true;
            }
            if (args[1].equalsIgnoreCase("off")) return remove(actor, target);
            return set(actor, target, args[1]);
        }
        messages.send(sender, "nicknames.players-only");
        return true;
    }

    /**
     * Permissions and validation are judged against the actor, not the target, and the bypass
     * permission relaxes validate's limits. The write and every follow-up message happen later, so
     * the method returns true at once.
     */
    private boolean set(Player actor, Player target, String nickname) {
        boolean bypass = actor.hasPermission("nexcore.nicknames.admin.bypass");
        NicknameService.Validation validation = service.validate(actor, nickname, bypass);
        if (validation != NicknameService.Validation.OK) {
            // The enum name becomes the message key, e.g. COLORS_NOT_ALLOWED gives
            // nicknames.validation.colors-not-allowed; min and max are always supplied, even for
            // messages that do not use them.
            messages.send(actor, "nicknames.validation." + validation.name().toLowerCase(Locale.ROOT).replace('_', '-'), Map.of("min", settings.minLength(), "max", settings.maxLength()));
            return true;
        }
        service.set(target.getUniqueId(), nickname).whenComplete((result, error) -> database.onMainThread(() -> {
            if (error != null) { messages.send(actor, "nicknames.database-error"); return; }
            // A DUPLICATE result leaves the target's visuals alone, and NicknameService.set caches
            // only on SUCCESS, so the old nickname stays in effect.
            if (result == NicknameRepository.SetResult.DUPLICATE) { messages.send(actor, "nicknames.duplicate"); return; }
            service.applyVisuals(target, nickname);
            // target == actor is a reference check that picks the self or other message; the
            // target gets an extra notice only when someone else changed their name.
            messages.send(actor, target == actor ? "nicknames.changed" : "nicknames.changed-other", Map.of("player", target.getName(), "nickname", service.color(nickname)));
            if (target != actor) messages.send(target, "nicknames.changed-by-admin", Map.of("nickname", service.color(nickname)));
        }));
        return true;
    }

    private boolean remove(Player actor, Player target) {
        // Clearing needs no validation; visuals reset to the real name only after the delete
        // completes without error.
        service.remove(target.getUniqueId()).whenComplete((unused, error) -> database.onMainThread(() -> {
            if (error != null) { messages.send(actor, "nicknames.database-error"); return; }
            service.applyVisuals(target, null);
            messages.send(actor, target == actor ? "nicknames.removed" : "nicknames.removed-other", Map.of("player", target.getName()));
        }));
        return true;
    }

    private boolean realname(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nexcore.nicknames.realname")) { messages.send(sender, "nicknames.no-permission"); return true; }
        if (args.length != 1) { messages.send(sender, "nicknames.realname-usage"); return true; }
        // This outer callback is not wrapped in onMainThread, so each branch schedules its own
        // message; a found nickname is then resolved to a player name by a second lookup on its
        // UUID.
        service.lookupRealName(args[0]).whenComplete((found, error) -> {
            if (error != null) { database.onMainThread(() -> messages.send(sender, "nicknames.database-error")); return; }
            if (found.isEmpty()) { database.onMainThread(() -> messages.send(sender, "nicknames.realname-not-found", Map.of("nickname", args[0]))); return; }
            database.players().findByUuid(found.get().playerUuid()).whenComplete((player, playerError) -> database.onMainThread(() -> {
                // A missing player record is reported the same way as an unknown nickname.
                if (playerError != null || player.isEmpty()) messages.send(sender, "nicknames.realname-not-found", Map.of("nickname", args[0]));
                else messages.send(sender, "nicknames.realname-result", Map.of("nickname", service.color(found.get().nickname()), "player", player.get().name()));
            }));
        });
        return true;
    }

    @Override
    /**
     * Returns command argument suggestions for nickname command arguments.
     */
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only admins get suggestions: online players plus off for the first argument, and off
        // alone for the second.
        if (command.getName().equalsIgnoreCase("realname")) return List.of();
        if (args.length == 1 && sender.hasPermission("nexcore.nicknames.admin")) {
            List<String> values = new ArrayList<>(SuggestionService.onlinePlayers(""));
            values.add("off");
            return SuggestionService.filter(values, args[0]);
        }
        if (args.length == 2 && sender.hasPermission("nexcore.nicknames.admin")) return SuggestionService.filter(List.of("off"), args[1]);
        return List.of();
    }
}
