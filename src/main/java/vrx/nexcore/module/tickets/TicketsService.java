/*
 * Carries out support-ticket actions for players, staff and the console by calling the
 * asynchronous ticket store on db.tickets() and reporting each outcome as a message key. The store
 * calls return futures, and the UI-facing callbacks hand their work to db.onMainThread before
 * sending messages, opening TicketsGui or notifying staff. reply and closeFromGui first look the
 * ticket up and only then issue the write. The settings reference is replaced by reload and read
 * when each call runs, and notifyStaff sends to every online player holding the notify permission.
 */
package vrx.nexcore.module.tickets;

import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.service.MessageService;

public final class TicketsService {

  private final DatabaseManager db;
  private final MessageService msg;
  /**
   * Volatile so that a settings object swapped in by reload is seen by callers on other threads.
   */
  private volatile TicketsSettings settings;

  public TicketsService(DatabaseManager db, MessageService msg, TicketsSettings settings) {
    this.db = db;
    this.msg = msg;
    this.settings = settings;
  }

  public void reload(TicketsSettings s) { this.settings = s; }

  public void create(Player p, String text) {
    var u = p.getUniqueId();
    var name = p.getName();
    long now = System.currentTimeMillis();
    // Player id and name are read before the asynchronous call so the callback does not need them
    // again. An empty result is reported as the open-ticket limit.
    db.tickets().create(u, name, text, settings.maxOpen(), now).whenComplete((opt, e) -> db.onMainThread(() -> {
      if (e != null) { msg.send(p, "tickets.error"); return; }
      // The settings are read again here, so after a reload the number shown can differ from the
      // limit that was passed to create.
      if (opt.isEmpty()) { msg.send(p, "tickets.max-open", Map.of("max", settings.maxOpen())); return; }
      var t = opt.get();
      msg.send(p, "tickets.created", Map.of("id", t.id()));
      notifyStaff("tickets.staff-new", Map.of("id", t.id(), "player", name, "message", text));
    }));
  }

  public void openPlayer(Player p) {
    var u = p.getUniqueId();
    db.tickets().listForPlayer(u, settings.listLimit()).whenComplete((list, e) -> db.onMainThread(() -> {
      if (e != null) { msg.send(p, "tickets.error"); return; }
      TicketsGui.open(p, list, false);
    }));
  }

  public void openStaff(Player p) {
    db.tickets().listStaff(settings.listLimit()).whenComplete((list, e) -> db.onMainThread(() -> {
      if (e != null) { msg.send(p, "tickets.error"); return; }
      TicketsGui.open(p, list, true);
    }));
  }

  public void listConsole(CommandSender s) {
    db.tickets().listStaff(settings.listLimit()).whenComplete((list, e) -> db.onMainThread(() -> {
      if (e != null) { msg.send(s, "tickets.error"); return; }
      msg.send(s, "tickets.staff-header", Map.of("count", list.size()));
      // A ticket with no assigned staff name is listed as "-".
      for (var t : list) msg.send(s, "tickets.staff-entry", Map.of("id", t.id(), "player", t.playerName(), "status", t.status().name(), "staff", t.assignedStaffName() == null ? "-" : t.assignedStaffName()));
    }));
  }

  public void claim(Player staff, long id) {
    var u = staff.getUniqueId();
    var n = staff.getName();
    db.tickets().claim(id, u, n, System.currentTimeMillis()).whenComplete((ok, e) -> db.onMainThread(() -> {
      if (e != null) { msg.send(staff, "tickets.error"); return; }
      // A false result from the store is reported as claim-failed, and the store alone decides
      // why.
      msg.send(staff, ok ? "tickets.claimed" : "tickets.claim-failed", Map.of("id", id));
    }));
  }

  public void reply(CommandSender sender, long id, String text) {
    boolean staff = sender.hasPermission("nexcore.tickets.staff");
    java.util.UUID authorUuid;
    String authorName;
    if (sender instanceof Player p) {
      authorUuid = p.getUniqueId();
      authorName = p.getName();
    } else {
      // Console replies as staff under a nil UUID
      authorUuid = new java.util.UUID(0L, 0L);
      authorName = "Console";
      staff = true;
    }
    // This effectively final copy is needed because staff is reassigned above, and lambdas cannot
    // capture a reassigned local.
    boolean isStaff = staff;
    db.tickets().find(id).whenComplete((opt, e) -> {
      if (e != null) {
        db.onMainThread(() -> msg.send(sender, "tickets.error"));
        return;
      }
      if (opt.isEmpty()) {
        db.onMainThread(() -> msg.send(sender, "tickets.not-found", Map.of("id", id)));
        return;
      }
      var t = opt.get();
      // Non-staff players may reply only to their own ticket. A console sender never reaches the
      // instanceof test here because it was forced to staff above.
      if (!isStaff && (!(sender instanceof Player p) || !t.playerUuid().equals(p.getUniqueId()))) {
        db.onMainThread(() -> msg.send(sender, "tickets.no-permission"));
        return;
      }
      db.tickets().addMessage(id, authorUuid, authorName, isStaff, text, System.currentTimeMillis()).whenComplete((ok, e2) -> db.onMainThread(() -> {
        // An exception and a false result produce the same reply-failed message.
        if (e2 != null || !ok) {
          msg.send(sender, "tickets.reply-failed", Map.of("id", id));
          return;
        }
        msg.send(sender, "tickets.replied", Map.of("id", id));
        // getPlayer returns null when the owner is offline, so a staff reply then notifies no one.
        var owner = org.bukkit.Bukkit.getPlayer(t.playerUuid());
        if (isStaff && owner != null) {
          msg.send(owner, "tickets.reply-notify", Map.of("id", id, "author", authorName));
        }
        if (!isStaff) {
          notifyStaff("tickets.player-reply", Map.of("id", id, "player", authorName));
        }
      }));
    });
  }

  public void close(CommandSender sender, long id) {
    boolean staff = sender.hasPermission("nexcore.tickets.staff");
    boolean canCloseAny = sender.hasPermission("nexcore.tickets.close.any");
    java.util.UUID actor;
    if (sender instanceof Player p) {
      actor = p.getUniqueId();
    } else {
      actor = new java.util.UUID(0L, 0L);
      staff = true;
      canCloseAny = true;
    }
    // The console acts under a nil UUID with both flags set, and the store decides whether this
    // actor may close the ticket.
    db.tickets().close(id, actor, staff, canCloseAny, System.currentTimeMillis()).whenComplete((ok, e) -> db.onMainThread(() -> {
      if (e != null) { msg.send(sender, "tickets.error"); return; }
      msg.send(sender, ok ? "tickets.closed" : "tickets.close-failed", Map.of("id", id));
    }));
  }

  public void closeFromGui(Player viewer, long id, boolean staffView) {
    // The staff view requires the staff permission and the player view requires the close
    // permission. staffView itself, not the permission, is what gets passed to the store as the
    // staff flag.
    if (staffView && !viewer.hasPermission("nexcore.tickets.staff")) {
      msg.send(viewer, "tickets.no-permission");
      return;
    }
    if (!staffView && !viewer.hasPermission("nexcore.tickets.close")) {
      msg.send(viewer, "tickets.no-permission");
      return;
    }

    var actor = viewer.getUniqueId();
    boolean canCloseAny = viewer.hasPermission("nexcore.tickets.close.any");
    db.tickets().find(id).whenComplete((opt, findError) -> {
      if (findError != null) {
        db.onMainThread(() -> msg.send(viewer, "tickets.error"));
        return;
      }
      if (opt.isEmpty()) {
        db.onMainThread(() -> msg.send(viewer, "tickets.not-found", Map.of("id", id)));
        return;
      }

      var ticket = opt.get();
      // Closed tickets are rejected early so the viewer gets already-closed rather than
      // close-failed.
      if (ticket.status() == vrx.nexcore.database.dto.TicketStatus.CLOSED) {
        db.onMainThread(() -> msg.send(viewer, "tickets.already-closed", Map.of("id", id)));
        return;
      }

      db.tickets().close(id, actor, staffView, canCloseAny, System.currentTimeMillis()).whenComplete((ok, e) -> db.onMainThread(() -> {
        if (e != null) {
          msg.send(viewer, "tickets.error");
          return;
        }
        msg.send(viewer, ok ? "tickets.closed" : "tickets.close-failed", Map.of("id", id));
        // The viewer may log out while the queries run, so the list is reopened only for online
        // viewers and only after a successful close.
        if (!viewer.isOnline()) return;
        if (ok) {
          if (staffView) openStaff(viewer);
          else openPlayer(viewer);
        }
      }));
    });
  }

  public void showConversation(Player viewer, long id) {
    // Both queries start together and the messages are fetched before the permission check. If
    // either future fails, thenCombine fails, and that is shown as not-found.
    db.tickets().find(id)
      .thenCombine(db.tickets().messages(id, settings.messageLimit()), Map::entry)
      .whenComplete((entry, e) -> db.onMainThread(() -> {
        if (e != null || entry.getKey().isEmpty()) {
          msg.send(viewer, "tickets.not-found", Map.of("id", id));
          return;
        }
        var t = entry.getKey().get();
        if (!viewer.hasPermission("nexcore.tickets.staff") && !viewer.getUniqueId().equals(t.playerUuid())) {
          msg.send(viewer, "tickets.no-permission");
          return;
        }
        msg.send(viewer, "tickets.conversation-header", Map.of("id", id, "player", t.playerName(), "status", t.status().name()));
        // SimpleDateFormat formats in the JVM default time zone. For example, createdAt 0 becomes
        // "1970-01-01 00:00" under UTC.
        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (var m : entry.getValue()) {
          msg.send(viewer, "tickets.conversation-entry", Map.of(
            "date", formatter.format(new java.util.Date(m.createdAt())),
            "author", m.authorName(),
            "message", m.message(),
            "role", m.staff() ? "Staff" : "Player"
          ));
        }
      }));
  }

  public void autoClose() {
    if (!settings.autoCloseEnabled()) return;
    long now = System.currentTimeMillis();
    // With autoCloseAfter of 48 hours, cutoff is now minus 172,800,000 ms. The store uses cutoff
    // and now to pick and stamp the tickets it closes.
    long cutoff = now - settings.autoCloseAfter().toMillis();
    // This callback does not hop to the main thread, and it logs only when at least one ticket was
    // closed.
    db.tickets().autoClose(cutoff, now).thenAccept(count -> {
      if (count > 0) org.bukkit.Bukkit.getLogger().info("[NexCore] Auto-closed " + count + " inactive support ticket(s).");
    });
  }

  /**
   * Every online player holding the notify permission gets the message, whether or not they hold
   * the staff permission.
   */
  private void notifyStaff(String key, Map<String, ?> values) {
    for (var p : org.bukkit.Bukkit.getOnlinePlayers()) {
      if (p.hasPermission("nexcore.tickets.notify")) {
        msg.send(p, key, values);
      }
    }
  }
}
