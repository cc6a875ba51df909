/*
 * Handles the /motd admin command, which reloads the configuration, previews a layout, and lists,
 * forces or rotates server icons, and also supplies tab completion for the same words. Both entry
 * points first require nexcore.motd.admin, and subcommand words are matched ignoring case. The
 * actions are delegated to MotdService and to the reload callback the module passes in, and every
 * reply goes out through MessageService keys. Argument errors are thrown as
 * IllegalArgumentException, and the single catch in onCommand turns them into a motd.error
 * message.
 */
package vrx.nexcore.module.motd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

import vrx.nexcore.service.MessageService;

public final class MotdCommand implements TabExecutor {
    private final MotdService service;
    private final MessageService messages;
    /**
     * Run by /motd reload; the owner decides what reloading means, so this class holds only the
     * callback.
     */
    private final Runnable reload;

    public MotdCommand(MotdService service, MessageService messages, Runnable reload) {
        this.service = service;
        this.messages = messages;
        this.reload = reload;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // onCommand returns true on every path, so Bukkit never prints the command's registered
        // usage string; usage text always comes from the motd.usage message.
        if (!sender.hasPermission("nexcore.motd.admin")) {
            messages.send(sender, "no-permission");
            return true;
        }
        try {
            if (args.length == 0) {
                usage(sender);
                return true;
            }
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "reload" -> {
                    reload.run();
                    messages.send(sender, "motd.reloaded");
                }
                case "preview" -> {
                    // Without a layout argument the first id the layout set yields is previewed;
                    // with no layouts at all, orElseThrow throws and the catch reports it.
                    String id = args.length > 1 ? args[1] : service.layouts().stream().findFirst().orElseThrow();
                    messages.send(sender, "motd.preview", Map.of("layout", id, "motd", service.preview(id)));
                }
                case "icon" -> icon(sender, args);
                default -> usage(sender);
            }
        } catch (Exception e) {
            messages.send(sender, "motd.error", Map.of("reason", String.valueOf(e.getMessage())));
        }
        return true;
    }

    private void icon(CommandSender sender, String[] args) {
        if (args.length < 2) throw new IllegalArgumentException("Use /motd icon <list|set|rotate>.");
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "list" -> messages.send(sender, "motd.icons", Map.of("icons", service.iconNames().isEmpty() ? "<none>" : String.join(", ", service.iconNames())));
            case "set" -> {
                if (args.length < 3) throw new IllegalArgumentException("Use /motd icon set <name|auto>.");
                // setForcedIcon rejects unknown names by throwing, so the confirmation is sent
                // only after the value was accepted and saved; "auto" clears the forced icon.
                service.setForcedIcon(args[2]);
                messages.send(sender, "motd.icon-set", Map.of("icon", args[2]));
            }
            case "rotate" -> {
                // Only on or off, in any case, is accepted; anything else, or a missing word,
                // throws the usage hint.
                if (args.length < 3 || !(args[2].equalsIgnoreCase("on") || args[2].equalsIgnoreCase("off")))
                    throw new IllegalArgumentException("Use /motd icon rotate on|off.");
                service.setRotation(args[2].equalsIgnoreCase("on"));
                messages.send(sender, "motd.rotation", Map.of("state", args[2].toLowerCase(Locale.ROOT)));
            }
            default -> throw new IllegalArgumentException("Unknown icon action.");
        }
    }

    private void usage(CommandSender sender) { messages.send(sender, "motd.usage", Map.of("usage", "/motd <reload|preview [layout]|icon list|icon set <name>|icon rotate on|off>")); }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Users without the permission get no suggestions at all.
        if (!sender.hasPermission("nexcore.motd.admin")) return List.of();
        if (args.length == 1) return filter(List.of("reload", "preview", "icon"), args[0]);
        if (args.length == 2 && args[0].equalsIgnoreCase("preview")) return filter(new ArrayList<>(service.layouts()), args[1]);
        if (args.length == 2 && args[0].equalsIgnoreCase("icon")) return filter(List.of("list", "set", "rotate"), args[1]);
        if (args.length == 3 && args[0].equalsIgnoreCase("icon") && args[1].equalsIgnoreCase("set")) {
            // The names are copied into an ArrayList so "auto" can be appended after the loaded
            // icon names.
            var icons = new ArrayList<>(service.iconNames()); icons.add("auto"); return filter(icons, args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("icon") && args[1].equalsIgnoreCase("rotate")) return filter(List.of("on", "off"), args[2]);
        return List.of();
    }

    /**
     * Keeps the values that start with the typed text, ignoring case; for example "Re" keeps
     * "reload", and an empty prefix keeps every value.
     */
    private List<String> filter(List<String> values, String prefix) {
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)).toList();
    }
}
