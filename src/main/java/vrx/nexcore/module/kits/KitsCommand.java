/*
 * Handles the "kits" command, which opens the list GUI for players. Any other command routed here
 * is treated as kit usage: its first argument is either an admin action (create, edit, delete,
 * give) or a kit name to claim. KitService returns futures, and each result is passed through
 * serviceResult onto the main server thread before messages are sent or GUIs opened. Deletion
 * needs a second call with "confirm" within 30 seconds, tracked per sender and kit. Tab completion
 * draws kit names from KitService's cached name set.
 */
package vrx.nexcore.module.kits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.config.DurationParser;
import vrx.nexcore.database.dto.KitDto;
import vrx.nexcore.service.MessageService;

public final class KitsCommand implements TabExecutor {
    private final JavaPlugin plugin;
    private final KitService service;
    private final KitsGui gui;
    private final MessageService messages;
    /**
     * Maps a lowercased "sender:kit" key to an expiry time in epoch milliseconds. The next confirm
     * attempt for a key removes its entry, whether or not it has expired.
     */
    private final Map<String, Long> deleteConfirmations = new ConcurrentHashMap<>();

    public KitsCommand(JavaPlugin plugin, KitService service, KitsGui gui, MessageService messages) {
        this.plugin = plugin;
        this.service = service;
        this.gui = gui;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The "kits" command ignores its arguments and needs only nexcore.kits.list.
        if (command.getName().equalsIgnoreCase("kits")) {
            if (sender instanceof Player p) {
                if (!sender.hasPermission("nexcore.kits.list")) {
                    messages.send(sender, "kits.no-permission");
                    return true;
                }
                gui.openList(p);
                return true;
            }
            messages.send(sender, "kits.players-only");
            return true;
        }
        if (args.length == 0) {
            messages.send(sender, "kits.usage");
            return true;
        }
        // The first argument is lowercased before lookup, and the admin keywords are checked
        // first, so a kit named like one of them cannot be claimed by name.
        String first = args[0].toLowerCase(Locale.ROOT);
        if (Set.of("create", "edit", "delete", "give").contains(first)) {
            return admin(sender, first, args);
        }
        if (sender instanceof Player player) {
            if (!sender.hasPermission("nexcore.kits.use")) {
                messages.send(sender, "kits.no-permission");
                return true;
            }
            // The lookup result comes back through serviceResult, and claim then starts a second
            // asynchronous repository call.
            service.find(first).whenComplete((kit, error) -> serviceResult(() -> {
                if (error != null) {
                    messages.send(sender, "kits.database-error");
                    return;
                }
                if (kit.isEmpty()) {
                    messages.send(sender, "kits.not-found", Map.of("kit", first));
                    return;
                }
                if (!service.canUse(player, kit.get())) {
                    messages.send(sender, "kits.no-kit-permission", Map.of("kit", first));
                    return;
                }
                // Holding the bypass permission is passed to tryClaim as the bypassCooldown flag.
                service.claim(player, kit.get(), player.hasPermission("nexcore.kits.cooldown.bypass"));
            }));
            return true;
        }
        messages.send(sender, "kits.players-only");
        return true;
    }

    private boolean admin(CommandSender sender, String action, String[] args) {
        if (!sender.hasPermission("nexcore.kits.admin")) {
            messages.send(sender, "kits.no-permission");
            return true;
        }
        if (action.equals("give")) {
            // Give expects a player name and a kit name. The target is resolved by exact online
            // name before the kit lookup starts.
            if (args.length < 3) {
                messages.send(sender, "kits.usage");
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                messages.send(sender, "kits.player-not-found", Map.of("player", args[1]));
                return true;
            }
            service.find(args[2]).whenComplete((kit, error) -> serviceResult(() -> {
                if (error != null || kit.isEmpty()) {
                    messages.send(sender, error != null ? "kits.database-error" : "kits.not-found",
                            Map.of("kit", args[2]));
                    return;
                }
                // Items are given without recording a claim, so the target's cooldown and one-time
                // state are untouched and canUse is not checked.
                service.giveWithoutClaim(target, kit.get());
                messages.send(sender, "kits.given", Map.of("kit", kit.get().name(), "player", target.getName()));
            }));
            return true;
        }
        if (args.length < 2) {
            messages.send(sender, "kits.usage");
            return true;
        }
        String name = args[1];
        if (action.equals("create")) {
            if (sender instanceof Player player) {
                // getStorageContents is the main inventory grid only. Each stack is cloned so
                // later inventory changes cannot alter the snapshot.
                ItemStack[] snapshot = Arrays.stream(player.getInventory().getStorageContents())
                        .map(i -> i == null ? null : i.clone())
                        .toArray(ItemStack[]::new);
                // The catch covers only exceptions thrown synchronously by create. Failures of the
                // returned future are reported as a database error instead.
                try {
                    service.create(name, snapshot).whenComplete((v, e) -> serviceResult(() ->
                            messages.send(sender, e == null ? "kits.created" : "kits.database-error",
                                    Map.of("kit", name))));
                } catch (IllegalArgumentException e) {
                    messages.send(sender, "kits.invalid-name");
                }
                return true;
            }
            messages.send(sender, "kits.players-only");
            return true;
        }
        if (action.equals("delete")) {
            // The key is case-insensitive on both parts: sender "Admin" deleting "Starter" gives
            // "admin:starter".
            String key = sender.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT);
            long now = System.currentTimeMillis();
            boolean confirmed = args.length >= 3 && args[2].equalsIgnoreCase("confirm");
            if (!confirmed) {
                // The confirmation stays valid for 30 seconds.
                deleteConfirmations.put(key, now + 30_000L);
                messages.send(sender, "kits.delete-confirm", Map.of("kit", name));
                return true;
            }
            // remove consumes the entry, so each request allows one confirm. A missing or expired
            // entry means the delete must be requested again.
            Long until = deleteConfirmations.remove(key);
            if (until == null || until < now) {
                messages.send(sender, "kits.delete-confirm-expired", Map.of("kit", name));
                return true;
            }
            service.delete(name).whenComplete((deleted, e) -> serviceResult(() ->
                    messages.send(sender, e != null ? "kits.database-error"
                            : deleted ? "kits.deleted" : "kits.not-found", Map.of("kit", name))));
            return true;
        }
        if (action.equals("edit")) {
            return edit(sender, args, name);
        }
        return true;
    }

    private boolean edit(CommandSender sender, String[] args, String name) {
        // With exactly two arguments a player gets the editor GUI. Four or more arguments set one
        // field, and three arguments only show the edit usage.
        service.find(name).whenComplete((opt, error) -> serviceResult(() -> {
            if (error != null) {
                messages.send(sender, "kits.database-error");
                return;
            }
            if (opt.isEmpty()) {
                messages.send(sender, "kits.not-found", Map.of("kit", name));
                return;
            }
            KitDto kit = opt.get();
            if (args.length == 2) {
                if (sender instanceof Player player) {
                    gui.openEditor(player, kit);
                } else {
                    messages.send(sender, "kits.players-only");
                }
                return;
            }
            if (args.length < 4) {
                messages.send(sender, "kits.edit-usage");
                return;
            }
            String field = args[2].toLowerCase(Locale.ROOT);
            String value = args[3];
            try {
                // Each case rebuilds the DTO with one field changed, keeps createdAt and stamps
                // the update time with now.
                KitDto dto = switch (field) {
                    case "cooldown" -> new KitDto(kit.name(), kit.items(), kit.icon(),
                            DurationParser.parse(value, "command").toMillis(), kit.oneTime(), kit.firstJoin(),
                            kit.permissionRequired(), kit.createdAt(), System.currentTimeMillis());
                    case "one-time" -> new KitDto(kit.name(), kit.items(), kit.icon(), kit.cooldownMillis(),
                            parseBool(value), kit.firstJoin(), kit.permissionRequired(), kit.createdAt(),
                            System.currentTimeMillis());
                    case "first-join" -> new KitDto(kit.name(), kit.items(), kit.icon(), kit.cooldownMillis(),
                            kit.oneTime(), parseBool(value), kit.permissionRequired(), kit.createdAt(),
                            System.currentTimeMillis());
                    case "permission" -> new KitDto(kit.name(), kit.items(), kit.icon(), kit.cooldownMillis(),
                            kit.oneTime(), kit.firstJoin(), parseBool(value), kit.createdAt(),
                            System.currentTimeMillis());
                    case "icon" -> {
                        Material m = Material.matchMaterial(value);
                        // The icon must match a Material that is an item, and it is stored as that
                        // enum constant's name.
                        if (m == null || !m.isItem()) throw new IllegalArgumentException();
                        yield new KitDto(kit.name(), kit.items(), m.name(), kit.cooldownMillis(),
                                kit.oneTime(), kit.firstJoin(), kit.permissionRequired(), kit.createdAt(),
                                System.currentTimeMillis());
                    }
                    default -> throw new IllegalArgumentException();
                };
                service.save(dto).whenComplete((v, e) -> serviceResult(() ->
                        messages.send(sender, e == null ? "kits.updated" : "kits.database-error",
                                Map.of("kit", name))));
            } catch (RuntimeException ex) {
                messages.send(sender, "kits.edit-usage");
            }
        }));
        return true;
    }

    /**
     * Accepts true/on and false/off in any case, and anything else throws so that edit reports its
     * usage message.
     */
    private boolean parseBool(String value) {
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on")) return true;
        if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("off")) return false;
        throw new IllegalArgumentException();
    }

    private void serviceResult(Runnable r) {
        // Runs r on the main server thread on a later tick, because future callbacks may complete
        // on other threads and the Bukkit calls made here belong on the main thread.
        Bukkit.getScheduler().runTask(plugin, r);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The "kits" command takes no arguments, so it offers no suggestions.
        if (command.getName().equalsIgnoreCase("kits")) {
            return List.of();
        }
        if (args.length == 1) {
            // The first argument offers cached kit names, and admins also get the four action
            // keywords.
            List<String> base = new ArrayList<>(service.knownNames());
            if (sender.hasPermission("nexcore.kits.admin")) {
                base.addAll(List.of("create", "edit", "delete", "give"));
            }
            return SuggestionService.filter(base, args[0]);
        }
        if (args.length == 2 && sender.hasPermission("nexcore.kits.admin")
                && (args[0].equalsIgnoreCase("edit") || args[0].equalsIgnoreCase("delete"))) {
            return SuggestionService.filter(service.knownNames(), args[1]);
        }
        if (args.length == 2 && sender.hasPermission("nexcore.kits.admin") && args[0].equalsIgnoreCase("give")) {
            return SuggestionService.onlinePlayers(args[1]);
        }
        if (args.length == 3 && sender.hasPermission("nexcore.kits.admin") && args[0].equalsIgnoreCase("give")) {
            return SuggestionService.filter(service.knownNames(), args[2]);
        }
        if (args.length == 3 && sender.hasPermission("nexcore.kits.admin") && args[0].equalsIgnoreCase("delete")) {
            return SuggestionService.filter(List.of("confirm"), args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("edit")) {
            // The third argument of edit offers the five field names that edit's switch handles.
            return SuggestionService.filter(List.of("cooldown", "one-time", "first-join", "permission", "icon"), args[2]);
        }
        // Boolean fields suggest only true and false, although parseBool also accepts on and off.
        if (args.length == 4 && args[0].equalsIgnoreCase("edit")
                && Set.of("one-time", "first-join", "permission").contains(args[2].toLowerCase(Locale.ROOT))) {
            return SuggestionService.filter(List.of("true", "false"), args[3]);
        }
        return List.of();
    }
}
