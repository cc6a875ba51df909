/*
 * Handles player reports: it checks and submits new reports, lists active reports in a GUI or on
 * the console, and lets staff claim, close and view a player's history. Every repository call
 * returns a future, and its result is moved back to the main thread through database.onMainThread
 * before any message or GUI is touched. The settings reference is swapped as a whole by reload, so
 * a request reads one consistent snapshot. An in-memory per-reporter cooldown is checked before
 * the database, which also enforces its own cooldown and cap on open reports.
 */
package vrx.nexcore.module.reports;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.ReportDto;
import vrx.nexcore.database.repository.ReportRepository;
import vrx.nexcore.service.MessageService;

public final class ReportsService {

    private final Plugin plugin;
    private final DatabaseManager database;
    private final MessageService messages;
    private final ReportNotificationService notifications;
    /**
     * Volatile so a reload on one thread is seen by requests on other threads without locking.
     */
    private volatile ReportsSettings settings;
    /**
     * Holds the time of each reporter's last accepted report, in epoch millis; it is written only
     * after the database accepts a report.
     */
    private final Map<UUID, Long> localSpam = new ConcurrentHashMap<>();

    public ReportsService(Plugin plugin, DatabaseManager database, MessageService messages, ReportNotificationService notifications, ReportsSettings settings) { this.plugin = plugin; this.database = database; this.messages = messages; this.notifications = notifications; this.settings = settings; }
    /**
     * The notification service gets the same settings object, so both services stay in step after
     * a reload.
     */
    public void reload(ReportsSettings s) { this.settings = s; notifications.reload(s); }

    public void submit(Player reporter, Player target, String reason) {
        // Read once, so the checks and the async callback all use the same values even if a reload
        // lands mid-request.
        ReportsSettings s = settings;
        String clean = reason.trim();
        // Length is checked after trimming: with a minimum of 5, "  hi  " becomes "hi" (length 2)
        // and is rejected.
        if (clean.length() < s.minReasonLength() || clean.length() > s.maxReasonLength()) { messages.sendPlayer(reporter, "reports.reason-length", Map.of("min", s.minReasonLength(), "max", s.maxReasonLength())); return; }
        if (reporter.getUniqueId().equals(target.getUniqueId())) { messages.sendPlayer(reporter, "reports.self"); return; }
        long now = System.currentTimeMillis();
        Long local = localSpam.get(reporter.getUniqueId());
        // Remaining wait in ms: with a 30 s cooldown and a last report 10 s ago, retry is 30000 -
        // 10000 = 20000; with no entry it is 0 and the check passes.
        long retry = local == null ? 0L : s.spamCooldown().toMillis() - (now - local);
        // Rounds up to whole seconds with a floor of 1: 20000 ms shows 20, and 1 ms shows 1 rather
        // than 0.
        if (retry > 0L && !reporter.hasPermission("nexcore.reports.spam.bypass")) { messages.sendPlayer(reporter, "reports.cooldown", Map.of("seconds", Math.max(1L, (retry + 999L) / 1000L))); return; }
        // IDs and names are taken on the main thread now, so the callback needs no fresh reads
        // from the Player objects.
        UUID ru = reporter.getUniqueId(); UUID tu = target.getUniqueId(); String rn = reporter.getName(); String tn = target.getName();
        // Bypass holders send a zero cooldown, so the database-side cooldown is not applied to
        // them either.
        long dbCooldown = reporter.hasPermission("nexcore.reports.spam.bypass") ? 0L : s.spamCooldown().toMillis();
        database.reports().create(ru, rn, tu, tn, clean, now, dbCooldown, s.maxOpenPerReporter()).whenComplete((result, error) -> database.onMainThread(() -> {
            if (error != null) { messages.sendPlayer(reporter, "reports.error"); return; }
            // A COOLDOWN failure uses the repository's own retry time; every other failure is
            // reported as too many open reports.
            if (!result.success()) {
                if (result.failure() == ReportRepository.CreateFailure.COOLDOWN) messages.sendPlayer(reporter, "reports.cooldown", Map.of("seconds", Math.max(1L, (result.retryAfterMillis() + 999L) / 1000L)));
                else messages.sendPlayer(reporter, "reports.too-many-open", Map.of("max", s.maxOpenPerReporter()));
                return;
            }
            // Stamped only on success, so a rejected or failed attempt does not start the local
            // cooldown.
            localSpam.put(ru, now);
            messages.sendPlayer(reporter, "reports.created", Map.of("id", result.report().id(), "player", tn));
            notifications.notifyNew(result.report());
        }));
    }

    /**
     * Fetches up to guiLimit active reports and opens the GUI only if the query succeeded.
     */
    public void openGui(Player p) { database.reports().listActive(settings.guiLimit()).whenComplete((list, error) -> database.onMainThread(() -> { if (error != null) { messages.sendPlayer(p, "reports.error"); return; } ReportsGui.open(p, list); })); }
    /**
     * Same query as the GUI, printed as text; an unassigned report shows "-" as its staff.
     */
    public void listConsole(CommandSender s) { database.reports().listActive(settings.guiLimit()).whenComplete((list, error) -> database.onMainThread(() -> { if (error != null) { messages.send(s, "reports.error"); return; } messages.send(s, "reports.list-header", Map.of("count", list.size())); for (ReportDto r : list) messages.send(s, "reports.list-entry", Map.of("id", r.id(), "status", r.status(), "reporter", r.reporterName(), "target", r.targetName(), "reason", r.reason(), "staff", r.assignedStaffName() == null ? "-" : r.assignedStaffName())); })); }

    public void claim(CommandSender sender, long id) {
        // Non-player senders (console) are recorded under the nil UUID
        UUID staff = sender instanceof Player p ? p.getUniqueId() : new UUID(0L, 0L);
        String name = sender.getName();
        // When the claim fails, an empty report means the ID does not exist; otherwise the report
        // is already claimed.
        database.reports().claim(id, staff, name, System.currentTimeMillis()).whenComplete((res, err) -> database.onMainThread(() -> { if (err != null) { messages.send(sender, "reports.error"); return; } if (!res.claimed()) { messages.send(sender, res.report().isEmpty() ? "reports.not-found" : "reports.already-claimed", Map.of("id", id)); return; } messages.send(sender, "reports.claimed", Map.of("id", id)); }));
    }

    public void close(CommandSender sender, long id) {
        // Console uses the same nil UUID as in claim.
        UUID staff = sender instanceof Player p ? p.getUniqueId() : new UUID(0L, 0L);
        // Passed to the repository as the force flag for closing.
        boolean force = sender.hasPermission("nexcore.reports.close.any");
        // When the close fails, an empty report means not found; otherwise the sender is reported
        // as not assigned.
        database.reports().close(id, staff, force, System.currentTimeMillis()).whenComplete((res, err) -> database.onMainThread(() -> { if (err != null) { messages.send(sender, "reports.error"); return; } if (!res.closed()) { messages.send(sender, res.report().isEmpty() ? "reports.not-found" : "reports.not-assigned", Map.of("id", id)); return; } messages.send(sender, "reports.closed", Map.of("id", id)); }));
    }

    /**
     * Returns at most historyLimit reports for the target; targetName is used only in the header
     * line.
     */
    public void history(CommandSender sender, UUID target, String targetName) {
        database.reports().history(target, settings.historyLimit()).whenComplete((list, error) -> database.onMainThread(() -> { if (error != null) { messages.send(sender, "reports.error"); return; } messages.send(sender, "reports.history-header", Map.of("player", targetName, "count", list.size())); for (ReportDto r : list) messages.send(sender, "reports.history-entry", Map.of("id", r.id(), "status", r.status(), "reporter", r.reporterName(), "reason", r.reason(), "staff", r.assignedStaffName() == null ? "-" : r.assignedStaffName())); }));
    }

    /**
     * Without the permission the click is silently ignored; otherwise the GUI is reopened two
     * ticks later to refresh the list.
     */
    public void claimFromGui(Player p, long id) { if (!p.hasPermission("nexcore.reports.claim")) return; claim(p, id); Bukkit.getScheduler().runTaskLater(plugin, () -> openGui(p), 2L); }
    public void closeFromGui(Player p, long id) { if (!p.hasPermission("nexcore.reports.close")) return; close(p, id); Bukkit.getScheduler().runTaskLater(plugin, () -> openGui(p), 2L); }
}
