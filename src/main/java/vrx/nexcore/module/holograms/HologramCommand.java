/*
 * Handles the hologram admin command and its tab completion, checking the manage permission before
 * anything else and then dispatching on the first argument. Each subcommand checks its arguments
 * and calls the hologram service, which saves the change and rebuilds the displays; the reload
 * action runs the callback passed in. Argument and state errors thrown by the helpers or the
 * service are caught in one place and reported through the message service with the exception
 * text. Deleting takes two calls: the first records a 30-second window for that sender and name,
 * and a second call with "confirm" inside that window performs the delete.
 */
package vrx.nexcore.module.holograms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.service.MessageService;

public final class HologramCommand implements TabExecutor {
    private final HologramService service;
    private final MessageService messages;
    private final Runnable reload;
    /**
     * Maps a lowercased "sender:name" key to the epoch-millisecond deadline for confirming a
     * delete; an entry is removed whenever a confirm is attempted, expired or not.
     */
    private final Map<String, Long> deleteConfirmations = new ConcurrentHashMap<>();

    public HologramCommand(HologramService service, MessageService messages, Runnable reload) {
        this.service = service;
        this.messages = messages;
        this.reload = reload;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("nexcore.holograms.manage")) {
            messages.send(sender, "no-permission");
            return true;
        }

        if (args.length == 0) {
            usage(sender);
            return true;
        }

        try {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "create" -> create(sender, args);
                case "edit" -> edit(sender, args);
                case "delete" -> {
                    requireArgs(args, 2);
                    // Keying by both sender and hologram name keeps one sender's pending prompt
                    // from authorizing another's delete, and lowercasing makes "Lobby" and "lobby"
                    // the same key.
                    String key = sender.getName().toLowerCase(Locale.ROOT) + ":"
                            + args[1].toLowerCase(Locale.ROOT);
                    long now = System.currentTimeMillis();
                    boolean confirmed = args.length >= 3
                            && args[2].equalsIgnoreCase("confirm");
                    if (!confirmed) {
                        // A delete must be confirmed within 30 seconds
                        deleteConfirmations.put(key, now + 30_000L);
                        messages.send(sender, "holograms.delete-confirm",
                                Map.of("name", args[1]));
                        break;
                    }

                    // Removing before checking makes each prompt single-use, so a repeated confirm
                    // finds nothing and reports expired. Example: a prompt at t=1000 stores 31000,
                    // so a confirm at 20000 deletes and one at 40000 is rejected.
                    Long until = deleteConfirmations.remove(key);
                    if (until == null || until < now) {
                        messages.send(sender, "holograms.delete-confirm-expired",
                                Map.of("name", args[1]));
                        break;
                    }

                    service.delete(args[1]);
                    messages.send(sender, "holograms.deleted", Map.of("name", args[1]));
                }
                case "move" -> {
                    Player p = player(sender);
                    requireArgs(args, 2);
                    service.move(args[1], p.getLocation());
                    messages.send(sender, "holograms.moved", Map.of("name", args[1]));
                }
                case "list" -> messages.send(sender, "holograms.list",
                        Map.of("holograms", service.names().isEmpty() ? "<none>" : String.join(", ", service.names())));
                case "reload" -> {
                    reload.run();
                    messages.send(sender, "holograms.reloaded");
                }
                default -> usage(sender);
            }
        } catch (IllegalArgumentException | IllegalStateException ex) {
            messages.send(sender, "holograms.error", Map.of("reason", ex.getMessage()));
        }

        return true;
    }

    private void create(CommandSender sender, String[] args) {
        Player p = player(sender);
        requireArgs(args, 2);
        // Arguments after the name are joined with single spaces to form the text; with none, the
        // line is the name prefixed by "&b", e.g. "/hologram create spawn" gives "&bspawn".
        String text = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                : "&b" + args[1];
        service.create(args[1], p.getLocation(), List.of(text));
        messages.send(sender, "holograms.created", Map.of("name", args[1]));
    }

    private void edit(CommandSender sender, String[] args) {
        // Each edit action needs at least the id, the action and one value, hence four arguments;
        // only "line" needs a fifth for the text after the index.
        requireArgs(args, 4);
        String id = args[1];
        String action = args[2].toLowerCase(Locale.ROOT);

        switch (action) {
            case "line" -> {
                requireArgs(args, 5);
                service.setLine(id, Integer.parseInt(args[3]),
                        String.join(" ", Arrays.copyOfRange(args, 4, args.length)));
            }
            // Everything after the action, joined with spaces, becomes the new last line.
            case "addline" -> service.addLine(id,
                    String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
            case "removeline" -> service.removeLine(id, Integer.parseInt(args[3]));
            case "permission" -> service.setPermission(id, args[3]);
            // A lone "*" is kept as it is; otherwise the list is split on commas and blanks are
            // dropped, so "world, nether," gives [world, nether].
            case "worlds" -> service.setWorlds(id, args[3].equals("*")
                    ? List.of("*")
                    : Arrays.stream(args[3].split(","))
                            .map(String::trim)
                            .filter(s -> !s.isEmpty())
                            .toList());
            case "interval" -> service.setInterval(id, args[3]);
            default -> throw new IllegalArgumentException("Unknown edit action.");
        }
        messages.send(sender, "holograms.edited", Map.of("name", id));
    }

    private Player player(CommandSender sender) {
        if (sender instanceof Player p) return p;
        throw new IllegalStateException("This action requires a player location.");
    }

    private void requireArgs(String[] args, int count) {
        if (args.length < count) throw new IllegalArgumentException("Not enough arguments.");
    }

    private void usage(CommandSender sender) {
        messages.send(sender, "holograms.usage",
                Map.of("usage", "/hologram <create|edit|delete|move|list|reload>"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completion follows the argument positions that onCommand reads: the subcommand, then a
        // hologram name for edit, delete and move, then the edit action or the delete confirm
        // keyword.
        if (!sender.hasPermission("nexcore.holograms.manage")) return List.of();
        if (args.length == 1) {
            return filter(List.of("create", "edit", "delete", "move", "list", "reload"), args[0]);
        }
        if (args.length == 2 && List.of("edit", "delete", "move")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            return filter(new ArrayList<>(service.names()), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("edit")) {
            return filter(List.of("line", "addline", "removeline", "permission", "worlds", "interval"), args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("delete")) {
            return filter(List.of("confirm"), args[2]);
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match; an empty prefix returns every option.
     */
    private List<String> filter(List<String> in, String prefix) {
        String p = prefix.toLowerCase(Locale.ROOT);
        return in.stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(p)).toList();
    }
}
