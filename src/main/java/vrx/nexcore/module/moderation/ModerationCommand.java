/*
 * Implements the moderation commands. onCommand checks a permission derived from the command name
 * and dispatches with an argument-count guard per command. Whenever a handler returns false it
 * prints that command's usage. Most handlers first resolve the named player through resolve,
 * trying this server, then the network bridge, then the player database, and act on the resulting
 * Target in a callback. Storage calls return futures whose completions are moved back to the main
 * thread through onMainThread before anyone is messaged or moved. span and reason parse the
 * optional duration and free-text reason shared by ban, mute and jail, and onTabComplete offers
 * matching suggestions.
 */
package vrx.nexcore.module.moderation;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.config.ConfigException;
import vrx.nexcore.config.DurationParser;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.PunishmentDto;
import vrx.nexcore.database.dto.StaffNoteDto;
import vrx.nexcore.database.dto.WarningDto;
import vrx.nexcore.network.NetworkBridgeService;
import vrx.nexcore.service.MessageService;

/** Runs the moderation commands ModerationModule registers, dispatching on the command name. */
public final class ModerationCommand implements TabExecutor {
    /**
     * Times are shown to the minute in the server's default time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    /**
     * Serves both as the duration text and as the expiration text whenever there is no duration.
     */
    private static final String PERMANENT = "Permanent";
    /**
     * These are suggestions for tab completion only; span accepts any duration DurationParser
     * reads.
     */
    private static final List<String> DURATIONS = List.of("10m", "1h", "1d", "7d", "30d");

    private final DatabaseManager database;
    private final MessageService messages;
    private final FreezeService freeze;
    private final JailService jail;
    private final PunishmentService punishments;
    private final ModerationSettings settings;
    private final NetworkModerationService network;
    /**
     * May be null, in which case resolve skips the network lookup.
     */
    private final NetworkBridgeService bridge;

    public ModerationCommand(DatabaseManager database, MessageService messages, FreezeService freeze, JailService jail,
                             PunishmentService punishments, ModerationSettings settings, NetworkModerationService network,
                             NetworkBridgeService bridge) {
        this.database = Objects.requireNonNull(database, "database");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.freeze = Objects.requireNonNull(freeze, "freeze");
        this.jail = Objects.requireNonNull(jail, "jail");
        this.punishments = Objects.requireNonNull(punishments, "punishments");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.network = Objects.requireNonNull(network, "network");
        this.bridge = bridge;
    }

    /** The player a command acts on; online is set when they are on this server, remote when on another one. */
    private record Target(UUID id, String name, Player online, boolean remote) {}

    /** A duration read from the arguments (null for permanent) and the index where the reason starts. */
    private record Span(Duration duration, String text, int reasonStart) {}

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        // The node comes from the command name, so /tempban needs nexcore.moderation.tempban.
        if (!sender.hasPermission("nexcore.moderation." + name)) {
            messages.send(sender, "no-permission");
            return true;
        }
        // A failed count guard short-circuits && to false and the usage is shown. Handlers return
        // true once they have replied themselves.
        boolean handled = switch (name) {
            case "kick" -> args.length >= 1 && kick(sender, args);
            // ban needs at least a player, and tempban a player and a duration, as in /tempban
            // <player> 1d griefing.
            case "ban", "tempban" -> args.length >= (name.equals("ban") ? 1 : 2) && punish(sender, args, PunishmentService.Type.BAN, name.equals("tempban"));
            case "mute", "tempmute" -> args.length >= (name.equals("mute") ? 1 : 2) && punish(sender, args, PunishmentService.Type.MUTE, name.equals("tempmute"));
            case "unban" -> args.length == 1 && unban(sender, args[0]);
            case "warn" -> args.length >= 2 && warn(sender, args);
            case "unwarn" -> args.length == 2 && unwarn(sender, args);
            case "warnings" -> args.length <= 1 && warnings(sender, args);
            case "history" -> args.length == 1 && history(sender, args[0]);
            case "freeze", "unfreeze" -> args.length == 1 && freeze(sender, args[0], name.equals("freeze"));
            // jail and notes check their own argument counts.
            case "jail" -> jailCommand(sender, args);
            case "unjail" -> args.length == 1 && unjail(sender, args[0]);
            case "notes" -> notes(sender, args);
            default -> false;
        };
        if (!handled) messages.send(sender, "moderation.usage", Map.of("usage", command.getUsage()));
        // Always true, so Bukkit never prints its own usage text on top of ours.
        return true;
    }

    private boolean kick(CommandSender sender, String[] args) {
        // The reason starts at the second argument, and the configured default is used when there
        // is none.
        String reason = reason(args, 1);
        String screen = messages.formatInline(messages.getRawText("moderation.kick-screen"), Map.of("reason", reason, "staff", staffName(sender)));
        Player online = Bukkit.getPlayerExact(args[0]);
        if (online != null) {
            online.kickPlayer(screen);
            messages.send(sender, "moderation.kicked", Map.of("player", online.getName(), "reason", reason));
        } else if (!network.kick(sender, args[0], reason, screen)) {
            messages.send(sender, "moderation.player-not-found", Map.of("player", args[0]));
        }
        return true;
    }

    private boolean punish(CommandSender sender, String[] args, PunishmentService.Type type, boolean temporary) {
        // Permanent keywords are accepted only for /ban and /mute. Those commands still take a
        // duration, so /ban <player> 7d cheating is a seven-day ban with reason "cheating".
        Span span = span(args, 1, !temporary);
        // For the temp commands a null duration means the second argument was not a usable
        // duration. So /tempban <player> spam is rejected with invalid-duration.
        if (temporary && span.duration() == null) {
            messages.send(sender, "moderation.invalid-duration", Map.of("value", args[1]));
            return true;
        }
        String reason = reason(args, span.reasonStart());
        resolve(sender, args[0], target -> {
            if (type == PunishmentService.Type.MUTE && !temporary && punishments.activeMute(target.id()).isPresent()) {
                // /mute on a muted player lifts the mute; no other command does.
                punishments.clear(target.id(), type).whenComplete((count, error) -> database.onMainThread(() ->
                        messages.send(sender, error == null ? "moderation.unmuted" : "moderation.error", Map.of("player", target.name()))));
                return;
            }
            // Console staff are stored with a null id.
            punishments.punish(target.id(), type, reason, staffId(sender), staffName(sender), span.duration())
                    .whenComplete((punishment, error) -> database.onMainThread(() -> {
                        if (error != null) {
                            messages.send(sender, "moderation.error");
                            return;
                        }
                        // The expiration comes from the stored punishment, so a permanent one
                        // shows "Permanent".
                        Map<String, Object> values = Map.of("player", target.name(), "reason", reason, "expiration", expiration(punishment.expiresAt()));
                        // The online state is re-read after the save instead of using
                        // target.online, because the player may have joined or left in the
                        // meantime.
                        Player online = Bukkit.getPlayer(target.id());
                        if (type == PunishmentService.Type.BAN) {
                            // A ban kicks an online target with the ban screen, while a mute only
                            // notifies them.
                            if (online != null) online.kickPlayer(banScreen(punishment));
                            messages.send(sender, "moderation.banned", values);
                        } else {
                            if (online != null) messages.sendPlayer(online, "moderation.mute-notice", values);
                            messages.send(sender, "moderation.muted", values);
                        }
                    }));
        });
        return true;
    }

    private boolean unban(CommandSender sender, String name) {
        // A count of zero means no active ban was cleared, which gives the not-banned reply.
        resolve(sender, name, target -> punishments.clear(target.id(), PunishmentService.Type.BAN).whenComplete((count, error) ->
                database.onMainThread(() -> messages.send(sender, error != null ? "moderation.error"
                        : count > 0 ? "moderation.unbanned" : "moderation.not-banned", Map.of("player", target.name())))));
        return true;
    }

    private boolean warn(CommandSender sender, String[] args) {
        String reason = reason(args, 1);
        resolve(sender, args[0], target -> database.profiles().addWarningEntry(target.id(), staffId(sender), staffName(sender), reason,
                System.currentTimeMillis()).whenComplete((warning, error) -> database.onMainThread(() -> {
                    if (error != null) {
                        messages.send(sender, "moderation.error");
                        return;
                    }
                    // The warning id is echoed so staff can pass it to /unwarn later.
                    messages.send(sender, "moderation.warned", Map.of("player", target.name(), "reason", reason, "id", warning.id()));
                    Player online = Bukkit.getPlayer(target.id());
                    if (online != null) messages.sendPlayer(online, "moderation.warn-notice", Map.of("reason", reason, "staff", staffName(sender)));
                })));
        return true;
    }

    private boolean unwarn(CommandSender sender, String[] args) {
        long id;
        try {
            // The second argument must be a whole number, so "abc" gets invalid-id and no lookup
            // happens.
            id = Long.parseLong(args[1]);
        } catch (NumberFormatException error) {
            messages.send(sender, "moderation.invalid-id", Map.of("id", args[1]));
            return true;
        }
        resolve(sender, args[0], target -> database.profiles().deactivateWarning(target.id(), id).whenComplete((removed, error) ->
                database.onMainThread(() -> messages.send(sender, error != null ? "moderation.error"
                        : removed ? "moderation.warning-removed" : "moderation.warning-not-found", Map.of("player", target.name(), "id", id)))));
        return true;
    }

    private boolean warnings(CommandSender sender, String[] args) {
        // From the console a player name is required, so the usage is shown instead.
        if (args.length == 0 && !(sender instanceof Player)) return false;
        // Built once so the same listing serves the sender's own warnings and a resolved target's.
        Consumer<Target> show = target -> list(sender, target, database.profiles().listActiveWarnings(target.id()),
                "moderation.warnings-empty", "moderation.warnings-header", (WarningDto warning) -> messages.send(sender, "moderation.warnings-entry",
                        Map.of("id", warning.id(), "reason", warning.reason(), "staff", name(warning.authorName()),
                                "date", DATE.format(Instant.ofEpochMilli(warning.createdAt())))));
        if (args.length == 0) {
            Player self = (Player) sender;
            // Viewing one's own warnings needs no lookup.
            show.accept(new Target(self.getUniqueId(), self.getName(), self, false));
        } else {
            resolve(sender, args[0], show);
        }
        return true;
    }

    private boolean history(CommandSender sender, String name) {
        // The number of history entries fetched is capped by settings.historyLimit().
        resolve(sender, name, target -> list(sender, target, punishments.history(target.id(), settings.historyLimit()),
                "moderation.history-empty", "moderation.history-header", (PunishmentDto punishment) -> messages.send(sender,
                        punishment.active() ? "moderation.history-entry" : "moderation.history-entry-inactive", Map.of(
                        "id", punishment.id(), "type", punishment.type(), "reason", punishment.reason(), "staff", name(punishment.staffName()),
                        "date", DATE.format(Instant.ofEpochMilli(punishment.createdAt())), "expiration", expiration(punishment.expiresAt())))));
        return true;
    }

    /** Replies with the error, the empty reply, or the header and one reply per entry of a target's list. */
    private <T> void list(CommandSender sender, Target target, CompletableFuture<List<T>> future, String emptyKey, String headerKey, Consumer<T> entry) {
        // An error, an empty list and a non-empty list each produce a different reply.
        future.whenComplete((list, error) -> database.onMainThread(() -> {
            if (error != null) {
                messages.send(sender, "moderation.error");
            } else if (list.isEmpty()) {
                messages.send(sender, emptyKey, Map.of("player", target.name()));
            } else {
                messages.send(sender, headerKey, Map.of("player", target.name(), "count", list.size()));
                list.forEach(entry);
            }
        }));
    }

    /**
     * Only players on this server can be frozen. toggle is true for /freeze and false for
     * /unfreeze.
     */
    private boolean freeze(CommandSender sender, String name, boolean toggle) {
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            messages.send(sender, "moderation.player-not-found", Map.of("player", name));
            return true;
        }
        // /unfreeze on a player who is not frozen replies with not-frozen and changes nothing.
        if (!toggle && !freeze.isFrozen(target.getUniqueId())) {
            messages.send(sender, "moderation.not-frozen", Map.of("player", target.getName()));
            return true;
        }
        // /freeze takes freeze.toggle's result, so on an already frozen player it may unfreeze
        // them. For /unfreeze, frozen is false and the unfrozen messages follow.
        boolean frozen = toggle && freeze.toggle(target);
        if (!toggle) freeze.unfreeze(target);
        messages.sendPlayer(target, frozen ? "moderation.frozen" : "moderation.unfrozen");
        messages.send(sender, frozen ? "moderation.freeze-enabled" : "moderation.freeze-disabled", Map.of("player", target.getName()));
        return true;
    }

    private boolean jailCommand(CommandSender sender, String[] args) {
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // Management forms match only at exact lengths: "list" alone, or "set" or "delete" plus a
        // name. So /jail list cells jails a player called "list" in the jail "cells".
        boolean manage = (sub.equals("list") && args.length == 1) || ((sub.equals("set") || sub.equals("delete")) && args.length == 2);
        if (manage) return manageJails(sender, sub, args);
        if (args.length < 2) return false;
        String jailName = args[1];
        // The jail location is checked synchronously before the player is resolved, so an unknown
        // jail fails with no lookup.
        Optional<Location> location = jail.jailLocationSync(jailName);
        if (location.isEmpty()) {
            messages.send(sender, "moderation.jail-not-found", Map.of("jail", jailName));
            return true;
        }
        // The duration is optional at the third argument and may be permanent, and the reason
        // follows it.
        Span span = span(args, 2, true);
        String reason = reason(args, span.reasonStart());
        resolve(sender, args[0], target -> {
            // A release location is captured only for a target on this server. Remote and offline
            // targets have none.
            Location release = target.online() == null ? null : target.online().getLocation().clone();
            jail.jail(target.id(), jailName, span.duration(), release, staffId(sender)).whenComplete((ignored, error) -> database.onMainThread(() -> {
                if (error != null) {
                    messages.send(sender, "moderation.error");
                    return;
                }
                // Re-read after the save, because the player may have joined or left while it ran.
                Player current = Bukkit.getPlayer(target.id());
                if (current != null) {
                    // Here and in unjail, permitTeleport runs immediately before the jailed player
                    // is teleported.
                    jail.permitTeleport(target.id());
                    current.teleport(location.get().clone());
                    messages.sendPlayer(current, "moderation.jailed-detail", Map.of("jail", jailName, "duration", span.text(), "reason", reason));
                } else if (target.remote()) {
                    network.transferForJail(sender, target.id(), target.name(), jailName);
                }
                messages.send(sender, "moderation.jailed-player", Map.of("player", target.name(), "jail", jailName, "duration", span.text(), "reason", reason));
            }));
        });
        return true;
    }

    private boolean manageJails(CommandSender sender, String sub, String[] args) {
        // Managing jails needs this extra node on top of nexcore.moderation.jail.
        if (!sender.hasPermission("nexcore.moderation.jail.manage")) {
            messages.send(sender, "no-permission");
            return true;
        }
        switch (sub) {
            case "list" -> {
                List<String> names = jail.locationNames();
                messages.send(sender, names.isEmpty() ? "moderation.jail-list-empty" : "moderation.jail-list", Map.of("jails", String.join(", ", names)));
            }
            case "set" -> {
                // Setting a jail uses the sender's position, so the console cannot do it.
                if (!(sender instanceof Player player)) {
                    messages.send(sender, "moderation.player-only");
                    return true;
                }
                jail.setLocation(args[1], player.getLocation()).whenComplete((ignored, error) -> database.onMainThread(() ->
                        messages.send(sender, error == null ? "moderation.jail-set" : "moderation.error", Map.of("jail", args[1]))));
            }
            // Reached only for "delete", since manageJails is entered with list, set or delete
            // alone.
            default -> jail.deleteLocation(args[1]).whenComplete((deleted, error) -> database.onMainThread(() -> messages.send(sender,
                    error != null ? "moderation.error" : deleted ? "moderation.jail-deleted" : "moderation.jail-not-found", Map.of("jail", args[1]))));
        }
        return true;
    }

    private boolean unjail(CommandSender sender, String name) {
        resolve(sender, name, target -> jail.release(target.id()).whenComplete((state, error) -> database.onMainThread(() -> {
            if (error != null) {
                messages.send(sender, "moderation.error");
                return;
            }
            // An empty state means the player was not jailed, so nothing is released.
            if (state.isEmpty()) {
                messages.send(sender, "moderation.not-jailed", Map.of("player", target.name()));
                return;
            }
            Player current = Bukkit.getPlayer(target.id());
            if (current != null) {
                jail.permitTeleport(target.id());
                // If the state yields no release location, the player stays where they are.
                state.flatMap(jail::releaseLocation).ifPresent(current::teleport);
                messages.sendPlayer(current, "moderation.released");
            }
            messages.send(sender, "moderation.unjailed", Map.of("player", target.name()));
        })));
        return true;
    }

    private boolean notes(CommandSender sender, String[] args) {
        // Accepts /notes <player> or /notes <player> add <text...>. /notes <player> foo and /notes
        // <player> add fall through to the usage.
        if (args.length == 0 || (args.length > 1 && (!args[1].equalsIgnoreCase("add") || args.length < 3))) return false;
        if (args.length > 1) {
            // The note text is everything after "add".
            String note = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            resolve(sender, args[0], target -> database.moderation().addNote(target.id(), staffId(sender), staffName(sender), note,
                    System.currentTimeMillis()).whenComplete((id, error) -> database.onMainThread(() -> messages.send(sender,
                    error == null ? "moderation.note-added" : "moderation.error", Map.of("player", target.name(), "id", error == null ? id : 0L)))));
            return true;
        }
        resolve(sender, args[0], target -> database.moderation().listNotes(target.id(), settings.notesLimit()).whenComplete((notes, error) ->
                database.onMainThread(() -> {
                    if (error != null) {
                        messages.send(sender, "moderation.error");
                    } else if (notes.isEmpty()) {
                        messages.send(sender, "moderation.notes-empty", Map.of("player", target.name()));
                    } else if (sender instanceof Player viewer) {
                        NotesGui.open(viewer, target.name(), notes);
                    } else {
                        for (StaffNoteDto note : notes) {
                            messages.send(sender, "moderation.note-entry", Map.of("id", note.id(), "author", name(note.authorName()),
                                    "date", DATE.format(Instant.ofEpochMilli(note.createdAt())), "note", note.note()));
                        }
                    }
                })));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        // Senders without the command's permission get no suggestions.
        if (!sender.hasPermission("nexcore.moderation." + name)) return List.of();
        if (args.length == 1) {
            // Local names come first, then network names. distinct drops a name that appears in
            // both lists.
            List<String> names = new ArrayList<>(SuggestionService.onlinePlayers(args[0]));
            names.addAll(SuggestionService.filter(network.networkPlayerNames(), args[0]));
            // Jail subcommands are suggested only to senders who may manage jails.
            if (name.equals("jail") && sender.hasPermission("nexcore.moderation.jail.manage")) {
                names.addAll(SuggestionService.filter(List.of("set", "delete", "list"), args[0]));
            }
            return names.stream().distinct().toList();
        }
        if (args.length == 2) {
            return switch (name) {
                case "jail" -> SuggestionService.filter(jail.locationNames(), args[1]);
                case "ban", "mute" -> SuggestionService.filter(withPermanent(), args[1]);
                case "tempban", "tempmute" -> SuggestionService.filter(DURATIONS, args[1]);
                case "notes" -> SuggestionService.filter(List.of("add"), args[1]);
                default -> List.of();
            };
        }
        // The third argument of /jail is the duration, except after set or delete, which take only
        // a name.
        if (args.length == 3 && name.equals("jail") && !args[0].equalsIgnoreCase("set") && !args[0].equalsIgnoreCase("delete")) {
            return SuggestionService.filter(withPermanent(), args[2]);
        }
        return List.of();
    }

    /** Finds the target on this server, on another server of the network, or among known players. */
    private void resolve(CommandSender sender, String name, Consumer<Target> action) {
        // Exact name match against players on this server.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            action.accept(new Target(online.getUniqueId(), online.getName(), online, false));
            return;
        }
        // A player on another server gets online null and remote true, which jailCommand uses to
        // transfer them.
        Optional<NetworkBridgeService.NetworkPlayerPresence> remote = bridge == null ? Optional.empty() : bridge.networkPlayer(name);
        if (remote.isPresent()) {
            action.accept(new Target(remote.get().uniqueId(), remote.get().name(), null, true));
            return;
        }
        // The last resort is the database of known players, and the action runs only when a row is
        // found.
        database.players().findByName(name).whenComplete((found, error) -> database.onMainThread(() -> {
            if (error != null) {
                messages.send(sender, "moderation.error");
            } else if (found.isEmpty()) {
                messages.send(sender, "moderation.player-not-found", Map.of("player", name));
            } else {
                action.accept(new Target(found.get().uuid(), found.get().name(), null, false));
            }
        }));
    }

    /** Reads an optional duration at index: a valid non-zero duration or "permanent" is consumed, anything else starts the reason. */
    private static Span span(String[] args, int index, boolean allowPermanent) {
        // With nothing at the index, the duration is permanent and the reason would also start
        // there, so reason falls back to its default.
        if (args.length <= index) return new Span(null, PERMANENT, index);
        // "permanent" and "perm" in any case are consumed only where allowPermanent is set.
        if (allowPermanent && (args[index].equalsIgnoreCase("permanent") || args[index].equalsIgnoreCase("perm"))) {
            return new Span(null, PERMANENT, index + 1);
        }
        try {
            Duration duration = DurationParser.parse(args[index], "duration");
            // A duration that parses to zero is not consumed, and its text becomes the first word
            // of the reason.
            if (!duration.isZero()) return new Span(duration, args[index], index + 1);
        } catch (ConfigException ignored) {
            // Not a duration: the reason starts here.
        }
        // For /ban <player> hacking, "hacking" is not a duration, so the ban is permanent and the
        // reason starts at index 1.
        return new Span(null, PERMANENT, index);
    }

    private String reason(String[] args, int start) {
        // Joins every argument from start on with single spaces.
        return args.length > start ? String.join(" ", Arrays.copyOfRange(args, start, args.length)) : messages.getRawText("moderation.default-reason");
    }

    private String banScreen(PunishmentDto punishment) {
        // A null expiresAt marks a permanent ban, and that decides the type line and the
        // expiration text.
        return messages.formatInline(messages.getRawText("moderation.ban-screen"), Map.of("reason", punishment.reason(),
                "type", punishment.expiresAt() == null ? "Permanent ban" : "Temporary ban", "expiration", expiration(punishment.expiresAt()),
                "staff", name(punishment.staffName())));
    }

    private static List<String> withPermanent() {
        List<String> values = new ArrayList<>(DURATIONS);
        values.add("permanent");
        return values;
    }

    private static String expiration(Long expiresAt) {
        return expiresAt == null ? PERMANENT : DATE.format(Instant.ofEpochMilli(expiresAt));
    }

    private static String name(String staffName) {
        // A null staff name stands for the console in listings.
        return staffName == null ? "Console" : staffName;
    }

    private static UUID staffId(CommandSender sender) {
        // The console has no UUID, so its actions are stored with a null staff id.
        return sender instanceof Player player ? player.getUniqueId() : null;
    }

    private static String staffName(CommandSender sender) {
        return sender instanceof Player ? sender.getName() : "Console";
    }
}
