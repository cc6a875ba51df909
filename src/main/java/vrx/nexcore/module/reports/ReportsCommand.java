/*
 * Serves both /report and /reports through one executor and dispatches on the command name, not
 * the label. On /report, a first argument of claim, close or history selects a staff subcommand,
 * each behind its own permission. Any other first argument is read as a player name followed by a
 * reason, which files a new report. /reports opens the GUI for players and prints a list for the
 * console. The work itself goes to ReportsService. The history lookup resolves the name
 * asynchronously and returns to the main thread before replying.
 */
package vrx.nexcore.module.reports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.PlayerDto;
import vrx.nexcore.service.MessageService;

public final class ReportsCommand implements TabExecutor {
    private final DatabaseManager database;
    private final ReportsService service;
    private final MessageService messages;

    public ReportsCommand(DatabaseManager database, ReportsService service, MessageService messages) {
        this.database = database;
        this.service = service;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any command name other than "reports" falls through to report, so this executor is only
        // correct when registered for these two commands.
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("reports")) return reports(sender, args);
        return report(sender, args);
    }

    private boolean report(CommandSender s, String[] a) {
        // Subcommand words are checked before player names, case-insensitively. A player actually
        // named claim, close or history therefore cannot be reported through this command.
        if (a.length > 0 && a[0].equalsIgnoreCase("claim")) {
            if (!s.hasPermission("nexcore.reports.claim")) {
                messages.send(s, "reports.no-permission");
                return true;
            }
            // id has already messaged the sender when it returns null, so null simply ends the
            // command.
            Long id = id(a, 1, s);
            if (id != null) service.claim(s, id);
            return true;
        }
        if (a.length > 0 && a[0].equalsIgnoreCase("close")) {
            if (!s.hasPermission("nexcore.reports.close")) {
                messages.send(s, "reports.no-permission");
                return true;
            }
            Long id = id(a, 1, s);
            if (id != null) service.close(s, id);
            return true;
        }
        if (a.length > 0 && a[0].equalsIgnoreCase("history")) {
            if (!s.hasPermission("nexcore.reports.history")) {
                messages.send(s, "reports.no-permission");
                return true;
            }
            // Exactly one name must follow. "history A B" is rejected rather than using A.
            if (a.length != 2) { messages.send(s, "reports.history-usage"); return true; }
            String name = a[1];
            // findByName completes off the main thread. onMainThread moves the reply and the
            // service call back, as Bukkit's player APIs expect. The name is captured in a local
            // so the callback can quote it.
            database.players().findByName(name).whenComplete((opt, e) -> database.onMainThread(() -> {
                // When e is set, opt is null, so the error branch must come before opt is used.
                if (e != null) { messages.send(s, "reports.error"); return; }
                if (opt.isEmpty()) { messages.send(s, "reports.player-not-found", Map.of("player", name)); return; }
                service.history(s, opt.get().uuid(), opt.get().name());
            }));
            return true;
        }
        // Only filing a report needs a Player sender. The staff subcommands above also work from
        // the console.
        if (!(s instanceof Player p)) {
            messages.send(s, "reports.player-only");
            return true;
        }
        if (!s.hasPermission("nexcore.reports.create")) {
            messages.send(s, "reports.no-permission");
            return true;
        }
        // A target and at least one reason word are required.
        if (a.length < 2) {
            messages.send(s, "reports.usage");
            return true;
        }
        // getPlayerExact only finds online players, so offline players cannot be reported.
        Player target = Bukkit.getPlayerExact(a[0]);
        if (target == null) {
            messages.send(s, "reports.player-not-found", Map.of("player", a[0]));
            return true;
        }
        // The reason words are rejoined with single spaces. For example, ["B", "x", "y"] gives the
        // reason "x y".
        service.submit(p, target, String.join(" ", Arrays.copyOfRange(a, 1, a.length)));
        return true;
    }

    private boolean reports(CommandSender s, String[] a) {
        if (!s.hasPermission("nexcore.reports.view")) {
            messages.send(s, "reports.no-permission");
            return true;
        }
        if (a.length != 0) {
            messages.send(s, "reports.staff-usage");
            return true;
        }

        if (s instanceof Player p) {
            service.openGui(p);
        } else {
            service.listConsole(s);
        }
        return true;
    }

    private Long id(String[] a, int pos, CommandSender s) {
        // A missing id sends the usage message. "12" parses to 12, while "abc" or "1.5" send
        // invalid-id with the raw text. A negative value such as "-3" parses and is passed on.
        if (a.length <= pos) { messages.send(s, "reports.id-usage"); return null; }
        try {
            return Long.parseLong(a[pos]);
        } catch (NumberFormatException e) {
            messages.send(s, "reports.invalid-id", Map.of("id", a[pos]));
            return null;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command c, String a, String[] args) {
        // The first argument offers only the subcommands the sender may use, plus online player
        // names if they may create reports. Matching is by prefix, ignoring case.
        if (c.getName().equalsIgnoreCase("report") && args.length == 1) {
            List<String> out = new ArrayList<>();
            if (s.hasPermission("nexcore.reports.claim")) out.add("claim");
            if (s.hasPermission("nexcore.reports.close")) out.add("close");
            if (s.hasPermission("nexcore.reports.history")) out.add("history");
            if (s.hasPermission("nexcore.reports.create")) {
                for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
            }
            return out.stream().filter(v -> v.toLowerCase().startsWith(args[0].toLowerCase())).toList();
        }
        // For history, names come from online players and from the player cache. The LinkedHashSet
        // removes exact duplicates and keeps online names first, but names that differ only in
        // case both stay.
        if (c.getName().equalsIgnoreCase("report") && args.length == 2 && args[0].equalsIgnoreCase("history")) {
            String q = args[1].toLowerCase();
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
            for (PlayerDto dto : database.playerCache().snapshot()) names.add(dto.name());
            return names.stream().filter(v -> v.toLowerCase().startsWith(q)).toList();
        }
        // An empty list, unlike null, stops Bukkit from falling back to its default player-name
        // completion.
        return List.of();
    }
}
