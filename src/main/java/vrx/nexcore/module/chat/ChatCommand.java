/*
 * Dispatches chat commands to handlers that check the sender type and permission, then delegate to
 * the state, ignore, private-message and network-chat services. Ignore, unignore and ignore-list
 * work through futures. Their callbacks hop back via database.onMainThread and drop the reply if
 * the player went offline meanwhile. Tab completion offers network player names, cached ignored
 * names and fixed slow-chat durations.
 */
package vrx.nexcore.module.chat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.config.DurationParser;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.service.MessageService;

public final class ChatCommand implements TabExecutor {
    private final DatabaseManager database; private final MessageService messages; private final ChatStateService state;
    private final IgnoreService ignores; private final PrivateMessageService privateMessages; private final NetworkChatService networkChat;
    public ChatCommand(DatabaseManager database, MessageService messages, ChatStateService state, IgnoreService ignores,
            PrivateMessageService privateMessages, NetworkChatService networkChat) {
        this.database = database; this.messages = messages; this.state = state; this.ignores = ignores;
        this.privateMessages = privateMessages; this.networkChat = networkChat;
    }
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Switches on the command's registered name, so aliases reach the same handler; unknown
        // names return false.
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "msg" -> msg(sender, args);
            case "reply" -> reply(sender, args);
            case "ignore" -> ignore(sender, args);
            case "unignore" -> unignore(sender, args);
            case "ignorelist" -> ignoreList(sender);
            case "socialspy" -> toggle(sender, "nexcore.chat.socialspy", true);
            case "clearchat" -> clearChat(sender);
            case "chatlock" -> chatLock(sender);
            case "slowchat" -> slowChat(sender, args);
            case "staffchat" -> staffChat(sender, args);
            default -> false;
        };
    }

    private boolean msg(CommandSender sender, String[] args) {
        Player sourcePlayer = requirePlayer(sender); if (sourcePlayer == null) return true;
        if (!sourcePlayer.hasPermission("nexcore.chat.msg")) return noPerm(sourcePlayer);
        // Needs a target plus at least one word: args[0] is the target name and the rest is joined
        // with spaces as the message.
        if (args.length < 2) { messages.sendPlayer(sourcePlayer, "chat.private.usage"); return true; }
        privateMessages.send(sourcePlayer, args[0], join(args, 1)); return true;
    }

    private boolean reply(CommandSender sender, String[] args) {
        Player source = requirePlayer(sender); if (source == null) return true;
        if (!source.hasPermission("nexcore.chat.reply")) return noPerm(source);
        if (args.length == 0) { messages.sendPlayer(source, "chat.reply.usage"); return true; }
        // The stored reply target is a UUID that must still resolve to a name; if either step
        // yields null the player gets "chat.reply.none", otherwise the reply goes through the same
        // send path as /msg.
        UUID target = state.replyTarget(source.getUniqueId());
        String targetName = target == null ? null : privateMessages.replyTargetName(target);
        if (targetName == null) messages.sendPlayer(source, "chat.reply.none");
        else privateMessages.send(source, targetName, join(args, 0));
        return true;
    }

    private boolean ignore(CommandSender sender, String[] args) {
        Player source = requirePlayer(sender); if (source == null) return true;
        if (!source.hasPermission("nexcore.chat.ignore")) return noPerm(source);
        if (args.length != 1) { messages.sendPlayer(source, "chat.ignore.usage"); return true; }
        // Resolves the name through the network identity lookup, so players on other servers can
        // be ignored; self-ignore is rejected by comparing UUIDs.
        PrivateMessageService.PlayerIdentity target = privateMessages.networkIdentity(args[0]).orElse(null);
        if (target == null) { messages.sendPlayer(source, "chat.player-not-found", Map.of("player", args[0])); return true; }
        if (target.uniqueId().equals(source.getUniqueId())) { messages.sendPlayer(source, "chat.ignore.self"); return true; }
        // toggle completes with true when the target is now ignored. The callback's result is only
        // used inside onMainThread, and nothing is sent if the player has left.
        ignores.toggle(source.getUniqueId(), target.uniqueId()).whenComplete((ignored, error) -> database.onMainThread(() -> {
            if (!source.isOnline()) return;
            if (error != null) { messages.sendPlayer(source, "chat.error"); return; }
            messages.sendPlayer(source, ignored ? "chat.ignore.added" : "chat.ignore.removed", Map.of("player", target.name()));
        }));
        return true;
    }

    private boolean unignore(CommandSender sender, String[] args) {
        Player source = requirePlayer(sender); if (source == null) return true;
        if (!source.hasPermission("nexcore.chat.unignore")) return noPerm(source);
        if (args.length != 1) { messages.sendPlayer(source, "chat.unignore.usage"); return true; }
        String requested = args[0];
        // Looks the name up in the players table rather than the network, so someone who is
        // currently nowhere online can still be unignored if the database knows them.
        database.players().findByName(requested).whenComplete((found, error) -> database.onMainThread(() -> {
            if (!source.isOnline()) return;
            if (error != null) { messages.sendPlayer(source, "chat.error"); return; }
            if (found.isEmpty()) { messages.sendPlayer(source, "chat.player-not-found", Map.of("player", requested)); return; }
            UUID target = found.get().uuid();
            // Second async step chained inside the first; removed is true only when an ignore
            // entry existed.
            ignores.remove(source.getUniqueId(), target).whenComplete((removed, removeError) -> database.onMainThread(() -> {
                if (!source.isOnline()) return;
                if (removeError != null) { messages.sendPlayer(source, "chat.error"); return; }
                // Echoes the stored player name from the database record, not the spelling the
                // sender typed.
                messages.sendPlayer(source, removed ? "chat.unignore.removed" : "chat.unignore.not-ignored",
                        Map.of("player", found.get().name()));
            }));
        }));
        return true;
    }

    private boolean ignoreList(CommandSender sender) {
        Player source = requirePlayer(sender); if (source == null) return true;
        if (!source.hasPermission("nexcore.chat.ignore")) return noPerm(source);
        // Each ignored UUID is named by the first source that knows it: online player, network
        // name, player cache, and finally the raw UUID string.
        ignores.getIgnored(source.getUniqueId()).whenComplete((set, error) -> database.onMainThread(() -> {
            if (!source.isOnline()) return;
            if (error != null) { messages.sendPlayer(source, "chat.error"); return; }
            if (set.isEmpty()) { messages.sendPlayer(source, "chat.ignore.empty"); return; }
            List<String> names = new ArrayList<>();
            for (UUID id : set) {
                Player online = Bukkit.getPlayer(id);
                if (online != null) names.add(online.getName());
                else {
                    String networkName = privateMessages.replyTargetName(id);
                    if (networkName != null) names.add(networkName);
                    else names.add(database.playerCache().get(id).map(value -> value.name()).orElse(id.toString()));
                }
            }
            messages.sendPlayer(source, "chat.ignore.list", Map.of("players", String.join(", ", names)));
        }));
        return true;
    }

    private boolean toggle(CommandSender sender, String permission, boolean spy) {
        Player source = requirePlayer(sender); if (source == null) return true;
        if (!source.hasPermission(permission)) return noPerm(source);
        // The returned boolean is the new social-spy state, which picks the on or off message.
        boolean enabled = state.toggleSocialSpy(source.getUniqueId());
        messages.sendPlayer(source, enabled ? "chat.socialspy.on" : "chat.socialspy.off"); return true;
    }
    private boolean clearChat(CommandSender sender) {
        if (!sender.hasPermission("nexcore.chat.clear")) return noPerm(sender);
        // A hundred blank lines push earlier chat out of every client's visible window before the
        // notice is broadcast.
        for (int i = 0; i < 100; i++) Bukkit.broadcastMessage(" ");
        messages.broadcast("chat.cleared", Map.of("player", sender.getName())); return true;
    }
    private boolean chatLock(CommandSender sender) {
        if (!sender.hasPermission("nexcore.chat.lock")) return noPerm(sender);
        boolean locked = state.toggleChatLock();
        messages.broadcast(locked ? "chat.lock.enabled" : "chat.lock.disabled", Map.of("player", sender.getName())); return true;
    }
    private boolean slowChat(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nexcore.chat.slow")) return noPerm(sender);
        // With no argument it only reports the current delay, in whole seconds.
        if (args.length == 0) { messages.send(sender, "chat.slow.status", Map.of("seconds", state.getSlowChat().toSeconds())); return true; }
        // "off" or "0" disables the delay; any other value goes to DurationParser, and a
        // RuntimeException there sends the invalid message and returns before the state or
        // broadcast changes.
        if (args[0].equalsIgnoreCase("off") || args[0].equals("0")) state.setSlowChat(Duration.ZERO);
        else try { state.setSlowChat(DurationParser.parse(args[0], "command:/slowchat")); } catch (RuntimeException ex) { messages.send(sender, "chat.slow.invalid"); return true; }
        // toSeconds truncates, so a 1500 ms delay is announced as 1 second.
        messages.broadcast("chat.slow.changed", Map.of("seconds", state.getSlowChat().toSeconds(), "player", sender.getName())); return true;
    }
    private boolean staffChat(CommandSender sender, String[] args) {
        Player source = requirePlayer(sender); if (source == null) return true;
        if (!source.hasPermission("nexcore.chat.staffchat")) return noPerm(source);
        // With no arguments staff-chat mode is toggled; with text, a single message is sent and
        // the mode is left unchanged.
        if (args.length == 0) { boolean enabled = state.toggleStaffChat(source.getUniqueId()); messages.sendPlayer(source, enabled ? "chat.staff.on" : "chat.staff.off"); return true; }
        networkChat.sendStaff(source, join(args, 0)); return true;
    }
    /**
     * Sends the players-only message and returns null; callers then return true, which keeps
     * Bukkit from also printing the command usage.
     */
    private Player requirePlayer(CommandSender sender) { if (sender instanceof Player player) return player; messages.send(sender, "chat.players-only"); return null; }
    /**
     * Always returns true for the same reason, so a denied command shows only the permission
     * message.
     */
    private boolean noPerm(CommandSender sender) { messages.send(sender, "no-permission"); return true; }
    /**
     * Joins arguments from the given index onward; callers check the length first, so the message
     * is never empty.
     */
    private String join(String[] args, int from) { return String.join(" ", Arrays.copyOfRange(args, from, args.length)); }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        // Suggestions are given only for the first argument, matched by SuggestionService against
        // what has been typed.
        if (name.equals("msg") && args.length == 1) return SuggestionService.filter(privateMessages.networkPlayerNames(), args[0]);
        if (name.equals("ignore") && args.length == 1) return SuggestionService.filter(privateMessages.networkPlayerNames(), args[0]);
        if (name.equals("unignore") && args.length == 1 && sender instanceof Player player) {
            List<String> names = new ArrayList<>();
            // Uses the cached ignore set because tab completion must answer immediately; UUIDs
            // missing from both the online players and the player cache are skipped, unlike the
            // list command's UUID fallback.
            for (UUID id : ignores.getIgnoredCached(player.getUniqueId())) {
                Player online = Bukkit.getPlayer(id);
                if (online != null) names.add(online.getName());
                else database.playerCache().get(id).ifPresent(value -> names.add(value.name()));
            }
            return SuggestionService.filter(names, args[0]);
        }
        // Fixed suggestions for the slow-chat argument, filtered by the typed prefix.
        if (name.equals("slowchat") && args.length == 1) return SuggestionService.filter(List.of("off", "1s", "3s", "5s", "10s"), args[0]);
        return List.of();
    }
}
