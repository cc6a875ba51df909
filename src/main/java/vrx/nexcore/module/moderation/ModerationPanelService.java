/*
 * Gives other code one entry point for moderation actions. Warnings and notes go straight to the
 * database, and the database's futures are returned. Freeze and jail state are read from the
 * in-memory services. Kick and freeze act only on an online player and throw IllegalStateException
 * otherwise. Jail and release persist first, then schedule the teleport and message on the main
 * thread, and return a status string such as JAILED:name or RELEASED.
 */
package vrx.nexcore.module.moderation;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.JailStateDto;
import vrx.nexcore.database.dto.StaffNoteDto;
import vrx.nexcore.database.dto.WarningDto;
import vrx.nexcore.service.MessageService;

public final class ModerationPanelService {
    private final DatabaseManager database;
    private final MessageService messages;
    private final FreezeService freeze;
    private final JailService jail;

    public ModerationPanelService(DatabaseManager database, MessageService messages,
                                  FreezeService freeze, JailService jail) {
        this.database = database;
        this.messages = messages;
        this.freeze = freeze;
        this.jail = jail;
    }

    /**
     * The timestamp is taken when the call is made, not when the database write completes.
     */
    public CompletableFuture<WarningDto> warn(UUID target, UUID actor, String actorName, String reason) {
        return database.profiles().addWarningEntry(target, actor, actorName, reason, System.currentTimeMillis());
    }

    public CompletableFuture<Boolean> removeWarning(UUID target, long warningId) {
        return database.profiles().deactivateWarning(target, warningId);
    }

    public CompletableFuture<Long> addNote(UUID target, UUID actor, String actorName, String note) {
        return database.moderation().addNote(target, actor, actorName, note, System.currentTimeMillis());
    }

    public CompletableFuture<Boolean> editNote(UUID target, long noteId, String note) {
        return database.moderation().updateNote(target, noteId, note);
    }

    public CompletableFuture<Boolean> deleteNote(UUID target, long noteId) {
        return database.moderation().deleteNote(target, noteId);
    }

    public CompletableFuture<List<WarningDto>> warnings(UUID target, int limit) {
        return database.profiles().warningHistory(target, limit);
    }

    public CompletableFuture<List<StaffNoteDto>> notes(UUID target, int limit) {
        return database.moderation().listNotes(target, limit);
    }

    public boolean isFrozen(UUID target) {
        return freeze.isFrozen(target);
    }

    public boolean isJailed(UUID target) {
        return jail.isJailed(target);
    }

    public Optional<JailStateDto> jailState(UUID target) {
        return jail.state(target);
    }

    public List<String> jailNames() {
        return jail.locationNames();
    }

    /**
     * Must run on the main thread because it kicks the player directly. It returns KICKED or
     * throws when the target is offline.
     */
    public String kickOnline(UUID target, String actorName, String reason) {
        Player player = Bukkit.getPlayer(target);
        if (player != null && player.isOnline()) {
            String screen = messages.formatInline(
                    messages.getRawText("moderation.kick-screen"),
                    Map.of("reason", reason, "staff", actorName));
            player.kickPlayer(screen);
            return "KICKED";
        } else throw new IllegalStateException("Player is offline. Kick unavailable.");
    }

    /**
     * Acts only when the requested state differs from the current one, so repeated calls do not
     * undo each other. The message is sent either way.
     */
    public String setFrozen(UUID target, boolean frozen) {
        Player player = Bukkit.getPlayer(target);
        if (player != null && player.isOnline()) {
            boolean current = freeze.isFrozen(target);
            // Uses toggle to freeze, which works here because the player is known to be unfrozen.
            if (frozen && !current) freeze.toggle(player);
            else if (!frozen && current) freeze.unfreeze(player);
            messages.sendPlayer(player, frozen ? "moderation.frozen" : "moderation.unfrozen");
            return frozen ? "FROZEN" : "UNFROZEN";
        }
        throw new IllegalStateException("Player is offline. Freeze unavailable.");
    }

    /**
     * Resolves the jail and the player's location before any write. An unknown jail fails the
     * future without touching storage.
     */
    public CompletableFuture<String> jail(UUID target, String jailName, Duration duration,
                                          UUID actor, String reason) {
        Optional<Location> jailLocation = jail.jailLocationSync(jailName);
        if (jailLocation.isEmpty()) return CompletableFuture.failedFuture(
                new IllegalArgumentException("Unknown jail: " + jailName));
        Player online = Bukkit.getPlayer(target);
        // An offline target is stored with a null release location; the location is cloned so
        // later movement cannot change it.
        Location release = online == null ? null : online.getLocation().clone();
        Location destination = jailLocation.get().clone();
        return jail.jail(target, jailName, duration, release, actor).thenApply(ignored -> {
            // The player is looked up again on the main thread because they may have left during
            // the write. The permit lets this teleport past the listener's jail check.
            database.onMainThread(() -> {
                Player current = Bukkit.getPlayer(target);
                if (current != null && current.isOnline()) {
                    jail.permitTeleport(target);
                    current.teleport(destination);
                    messages.sendPlayer(current, "moderation.jailed-detail", Map.of(
                            "jail", jailName,
                            "duration", duration == null ? "Permanent" : duration.toString(),
                            "reason", reason));
                }
            });
            // The status is returned without waiting for the main thread task to run.
            return "JAILED:" + jailName;
        });
    }

    /**
     * An empty release result means the player was not jailed, reported as NOT_JAILED.
     */
    public CompletableFuture<String> release(UUID target) {
        return jail.release(target).thenApply(state -> {
            database.onMainThread(() -> {
                Player current = Bukkit.getPlayer(target);
                if (current != null && current.isOnline()) {
                    jail.permitTeleport(target);
                    // The player is teleported only when a state was released and its release
                    // location resolves.
                    state.flatMap(jail::releaseLocation).ifPresent(current::teleport);
                    messages.sendPlayer(current, "moderation.released");
                }
            });
            return state.isPresent() ? "RELEASED" : "NOT_JAILED";
        });
    }
}
