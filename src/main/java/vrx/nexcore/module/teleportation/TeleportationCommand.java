/*
 * One executor for /tpa, /tpahere, /tpaccept, /tpdeny, /tpacancel, /tptoggle and /back, branching
 * on the lowercased name after the player-only and nexcore.teleportation.<name> checks. tpa and
 * tpahere create a request whose type depends on which command was used. tpaccept and tpdeny go
 * through resolve, which picks one pending request. Network requests are handed back to the
 * request service, while local ones message both players and start a warmup for whichever side
 * moves. /back sends the recorded location through the same warmup path.
 */
package vrx.nexcore.module.teleportation;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.service.MessageService;

/** Handles /tpa, /tpahere, /tpaccept, /tpdeny, /tpacancel, /tptoggle and /back. */
public final class TeleportationCommand implements TabExecutor {
    private final MessageService messages;
    private final TeleportRequestService requests;
    private final TeleportSettingsService settings;
    private final TeleportHistoryService history;
    private final TeleportWarmupService warmups;

    public TeleportationCommand(MessageService messages, TeleportRequestService requests, TeleportSettingsService settings,
                                TeleportHistoryService history, TeleportWarmupService warmups) {
        this.messages = Objects.requireNonNull(messages, "messages");
        this.requests = Objects.requireNonNull(requests, "requests");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.history = Objects.requireNonNull(history, "history");
        this.warmups = Objects.requireNonNull(warmups, "warmups");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The player check comes before the permission check, so the console always gets
        // player-only.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (!player.hasPermission("nexcore.teleportation." + name)) {
            messages.sendPlayer(player, "no-permission");
            return true;
        }
        switch (name) {
            case "tpa", "tpahere" -> {
                // tpa moves the requester to the target; tpahere moves the target to the
                // requester.
                if (args.length != 1) messages.sendPlayer(player, "teleportation.usage-" + name);
                else requests.create(player, args[0], name.equals("tpa") ? TeleportRequest.Type.TO_TARGET : TeleportRequest.Type.TARGET_TO_REQUESTER);
            }
            case "tpaccept", "tpdeny" -> {
                if (args.length > 1) messages.sendPlayer(player, "teleportation.usage-" + name);
                else resolve(player, args.length == 0 ? null : args[0], name.equals("tpaccept"));
            }
            case "tpacancel" -> {
                // The number of outgoing requests cancelled; 0 means there were none.
                int count = requests.cancelOutgoing(player.getUniqueId());
                if (count == 0) messages.sendPlayer(player, "teleportation.no-outgoing");
                else messages.sendPlayer(player, "teleportation.cancelled", Map.of("count", count));
            }
            // toggle returns the new state, which picks the message.
            case "tptoggle" -> messages.sendPlayer(player, settings.toggle(player.getUniqueId())
                    ? "teleportation.toggle-enabled" : "teleportation.toggle-disabled");
            case "back" -> {
                Location back = history.getBackLocation(player.getUniqueId());
                // Null when no previous location is recorded for the player.
                if (back == null) messages.sendPlayer(player, "teleportation.no-back-location");
                else warmups.begin(player, back);
            }
            default -> {
                // Returning false lets Bukkit show the command's usage.
                return false;
            }
        }
        return true;
    }

    /**
     * target is the player answering the request.
     */
    private void resolve(Player target, String requesterName, boolean accept) {
        TeleportRequestService.ResolveResult result = requests.resolve(target, requesterName);
        // More than one candidate request: the names are listed so the player can choose one by
        // argument.
        if (result.multiple()) {
            messages.sendPlayer(target, "teleportation.multiple-pending", Map.of("players", result.names()));
            return;
        }
        TeleportRequest request = result.request();
        if (request == null) {
            messages.sendPlayer(target, "teleportation.no-pending");
            return;
        }
        // Network requests have no local requester; local ones are looked up by UUID and must
        // still be online.
        Player requester = request.network() ? null : Bukkit.getPlayer(request.requester());
        if (!request.network() && (requester == null || !requester.isOnline())) {
            messages.sendPlayer(target, "teleportation.requester-offline");
            return;
        }
        // The answering player gets confirmation on both the local and the network path.
        messages.sendPlayer(target, accept ? "teleportation.accepted" : "teleportation.denied", Map.of("player", request.requesterName()));
        if (request.network()) {
            // Network requests stop here; the requester is not messaged locally.
            requests.resolveNetwork(target, request, accept);
            return;
        }
        messages.sendPlayer(requester, accept ? "teleportation.accepted-by" : "teleportation.denied-by", Map.of("player", target.getName()));
        // A denial ends after both players are told.
        if (!accept) return;
        // The destination is a copy of where the stationary player stood when the request was
        // accepted, so later movement does not change it.
        if (request.type() == TeleportRequest.Type.TO_TARGET) warmups.begin(requester, target.getLocation().clone());
        else warmups.begin(target, requester.getLocation().clone());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        // Suggests only for the first argument and only with the command's permission.
        if (args.length != 1 || !sender.hasPermission("nexcore.teleportation." + name)) return List.of();
        return switch (name) {
            case "tpa", "tpahere" -> SuggestionService.filter(requests.networkPlayerNames().stream()
                    .filter(player -> !player.equalsIgnoreCase(sender.getName())).toList(), args[0]);
            case "tpaccept", "tpdeny" -> SuggestionService.onlinePlayers(args[0]);
            default -> List.of();
        };
    }
}
