/*
 * Takes change requests queued by the web panel, runs each one as a server-side action and
 * acknowledges the outcome back through the client. There are two drain loops that run
 * independently: pollOnce works through the general queue and pollConsoleOnce through the console
 * queue. Each loop fetches one change, executes it, waits for the acknowledgement and only then
 * fetches the next, so changes within one queue run strictly in order. An AtomicBoolean per loop
 * stops a second poll from starting while a drain is still running. execute checks the actor UUID
 * and the reason, then dispatches on the action name to handlers that each yield a
 * CompletableFuture<String> result. Handlers that touch players or the scheduler hop onto the
 * Bukkit main thread, and module services are looked up on each call.
 */
package vrx.nexcore.webpanel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;

import vrx.nexcore.config.DurationParser;
import vrx.nexcore.database.repository.BankRepository;
import vrx.nexcore.database.repository.EconomyRepository;
import vrx.nexcore.database.repository.NicknameRepository;
import vrx.nexcore.main;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.module.banking.BankingService;
import vrx.nexcore.module.economy.EconomyService;
import vrx.nexcore.module.homes.HomesService;
import vrx.nexcore.module.kits.KitService;
import vrx.nexcore.module.maintenance.MaintenanceModule;
import vrx.nexcore.module.maintenance.MaintenanceScope;
import vrx.nexcore.module.moderation.ModerationPanelService;
import vrx.nexcore.module.moderation.PunishmentService;
import vrx.nexcore.module.nicknames.NicknameService;
import vrx.nexcore.module.permissions.LuckPermsImportService;
import vrx.nexcore.module.permissions.PermissionModels;
import vrx.nexcore.module.permissions.PermissionSecurityService;
import vrx.nexcore.module.permissions.PermissionService;
import vrx.nexcore.module.permissions.PermissionState;
import vrx.nexcore.module.profiles.ProfileService;
import vrx.nexcore.module.profiles.ProfilesSettings;
import vrx.nexcore.module.reports.ReportsPanelService;
import vrx.nexcore.module.tickets.TicketsPanelService;
import vrx.nexcore.service.cooldown.CooldownService;
import vrx.nexcore.webpanel.console.ConsoleCommandService;
import vrx.nexcore.webpanel.console.ConsoleService;
import vrx.nexcore.webpanel.files.ServerFileService;

/** Executes web-panel change requests and acknowledges the result to the web panel. */
public final class WebPanelChangeProcessor {
    /**
     * Supplies the logger, the scheduler owner, config, messaging, the database manager and the
     * module manager used by the handlers.
     */
    private final main plugin;
    /**
     * Source of queued changes for both queues and the target of every acknowledgement.
     */
    private final WebPanelClient client;
    private final ServerFileService serverFiles;
    private final ConsoleService console;
    private final ConsoleCommandService consoleCommands;
    /**
     * True while a general-queue drain is running; set by pollOnce and cleared only when the whole
     * drain chain finishes.
     */
    private final AtomicBoolean polling = new AtomicBoolean();
    /**
     * Same guard as polling, but for the console queue, so a slow general drain never blocks
     * console changes and the reverse.
     */
    private final AtomicBoolean consolePolling = new AtomicBoolean();

    public WebPanelChangeProcessor(main plugin, WebPanelClient client, ServerFileService serverFiles,
                                   ConsoleService console, ConsoleCommandService consoleCommands) {
        this.plugin = plugin;
        this.client = client;
        this.serverFiles = Objects.requireNonNull(serverFiles, "serverFiles");
        this.console = Objects.requireNonNull(console, "console");
        this.consoleCommands = Objects.requireNonNull(consoleCommands, "consoleCommands");
    }

    /**
     * Returns at once if a drain is already running, so overlapping timer ticks can't fetch and
     * run the same queue twice. The flag is reset in whenComplete, which runs on success and on
     * failure alike, so a failed fetch or ack doesn't leave the loop stuck; failures are only
     * logged at FINE.
     */
    public void pollOnce() {
        if (!polling.compareAndSet(false, true)) return;
        processNext().whenComplete((ignored, error) -> {
            polling.set(false);
            if (error != null) plugin.getLogger().log(Level.FINE, "Webpanel change polling failed.", error);
        });
    }

    /**
     * Console-queue twin of pollOnce, with its own guard flag so the two queues drain in parallel.
     */
    public void pollConsoleOnce() {
        if (!consolePolling.compareAndSet(false, true)) return;
        processNextConsole().whenComplete((ignored, error) -> {
            consolePolling.set(false);
            if (error != null) plugin.getLogger().log(Level.FINE, "Webpanel console change polling failed.", error);
        });
    }

    private CompletableFuture<Void> processNext() {
        return processNext(client.nextChange(), false);
    }

    private CompletableFuture<Void> processNextConsole() {
        return processNext(client.nextConsoleChange(), true);
    }

    /**
     * Drains one queue recursively. A null change means the queue is empty and ends the chain.
     * Wrapping execute in completedFuture(change).thenCompose makes a synchronous throw from
     * execute (for example an invalid actor UUID) arrive as a failed future instead of escaping.
     * handle turns either outcome into an ack: success sends the handler's string, failure sends
     * the root cause message. thenCompose(f -> f) flattens the nested ack future, and the next
     * fetch starts only after the ack completes. With three queued changes, the chain runs three
     * executes and three acks, and the fourth fetch returns null.
     */
    private CompletableFuture<Void> processNext(CompletableFuture<WebPanelChange> next, boolean consoleOnly) {
        return next.thenCompose(change -> {
            if (change == null) return CompletableFuture.completedFuture(null);
            return CompletableFuture.completedFuture(change).thenCompose(this::execute)
                    .handle((result, error) -> error == null
                            ? client.ackChange(change.id(), true, result)
                            : client.ackChange(change.id(), false, rootMessage(error)))
                    .thenCompose(f -> f)
                    .thenCompose(ignored -> consoleOnly ? processNextConsole() : processNext());
        });
    }

    /**
     * Every action parses the actor UUID and requires a non-blank reason before dispatching,
     * including actions whose handler never reads the reason. A missing reason therefore fails the
     * change with "A reason is required." before any handler runs.
     */
    private CompletableFuture<String> execute(WebPanelChange change) {
        UUID actor = uuid(change.actorUuid(), "actorUuid");
        String reason = requiredReason(change.reason());
        // Upper-casing with Locale.ROOT lets "ban" match "BAN" whatever the server's default
        // locale is.
        String action = change.action().toUpperCase(Locale.ROOT);
        return switch (action) {
            // The three economy actions share one handler, which uses the original action string
            // to pick set, give or take.
            case "ECONOMY_SET","ECONOMY_ADD","ECONOMY_REMOVE" ->
                economy(action, uuid(change.targetUuid(), "targetUuid"), actor, amount(change.amount()), reason);
            case "BANK_SET","BANK_ADD","BANK_REMOVE" ->
                bank(action, uuid(change.targetUuid(), "targetUuid"), actor, amount(change.amount()), reason);
            // The hierarchy guard finishes first; if it fails, thenCompose skips punish, so no
            // punishment is recorded. The target UUID is parsed again inside the continuation
            // because the lambda doesn't reuse the earlier value.
            case "BAN","MUTE" -> permissionSecurity().guardTargetHierarchy(actor, uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> punish(action, uuid(change.targetUuid(), "targetUuid"),
                    actor, change.actorName(), reason, change.duration(), change.reportId()));
            // Clearing a ban or mute also passes the hierarchy guard first, then hands the action
            // name to clearPunishment to choose the type.
            case "UNBAN","UNMUTE" -> permissionSecurity()
                    .guardTargetHierarchy(actor, uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> clearPunishment(action, uuid(change.targetUuid(), "targetUuid"), reason));
            // After the warning is stored, an optional report link is written, and thenApply(v ->
            // result) keeps the warning id as the acknowledged result instead of the link's empty
            // value.
            case "WARN" -> permissionSecurity().guardTargetHierarchy(actor, uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> warn(uuid(change.targetUuid(), "targetUuid"), actor, change.actorName(), reason))
                    .thenCompose(result -> linkReport(change.reportId(), "WARN", null, actor, change.actorName())
                            .thenApply(v -> result));
            case "UNWARN" -> permissionSecurity().guardTargetHierarchy(actor, uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> unwarn(uuid(change.targetUuid(), "targetUuid"), change.entityId(), reason));
            // Kicking a player is a Bukkit entity call, so it runs through mainThreadAction. The
            // report link is written only after the kick result is known.
            case "KICK" -> permissionSecurity().guardTargetHierarchy(actor, uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> mainThreadAction(() -> moderation().kickOnline(
                            uuid(change.targetUuid(), "targetUuid"), actorName(change.actorName()), reason)))
                    .thenCompose(result -> linkReport(change.reportId(), "KICK", null, actor, change.actorName())
                            .thenApply(v -> result));
            // Freezing goes through the moderation service on the main thread and can be linked to
            // a report; unfreezing further down has no report link.
            case "FREEZE" -> permissionSecurity().guardTargetHierarchy(actor,
                            uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> mainThreadAction(() -> moderation().setFrozen(
                            uuid(change.targetUuid(), "targetUuid"), true)))
                    .thenCompose(result -> linkReport(change.reportId(), "FREEZE", null, actor, change.actorName())
                            .thenApply(v -> result));
            case "UNFREEZE" -> permissionSecurity().guardTargetHierarchy(actor,
                            uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> mainThreadAction(() -> moderation().setFrozen(
                            uuid(change.targetUuid(), "targetUuid"), false)));
            // Heal and feed change live player state, so both run on the main thread after the
            // guard.
            case "HEAL" -> permissionSecurity().guardTargetHierarchy(actor, uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> mainThreadAction(() -> heal(uuid(change.targetUuid(), "targetUuid"))));
            case "FEED" -> permissionSecurity().guardTargetHierarchy(actor, uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> mainThreadAction(() -> feed(uuid(change.targetUuid(), "targetUuid"))));
            // The message text comes from the note field, and the actor must be online because the
            // message is sent as that player.
            case "MESSAGE" -> permissionSecurity().guardTargetHierarchy(actor, uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> mainThreadAction(() -> message(actor,
                            uuid(change.targetUuid(), "targetUuid"), change.note())));
            // TELEPORT_TO moves the staff member to the target and links the report under the
            // action name "TELEPORT", not "TELEPORT_TO".
            case "TELEPORT_TO" -> permissionSecurity().guardTargetHierarchy(actor,
                            uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> mainThreadAction(() -> teleportTo(actor,
                            uuid(change.targetUuid(), "targetUuid"))))
                    .thenCompose(result -> linkReport(change.reportId(), "TELEPORT", null, actor, change.actorName())
                            .thenApply(v -> result));
            case "TELEPORT_HERE" -> permissionSecurity().guardTargetHierarchy(actor,
                            uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> mainThreadAction(() -> teleportHere(actor,
                            uuid(change.targetUuid(), "targetUuid"))));
            case "INSPECT_INVENTORY" -> permissionSecurity().guardTargetHierarchy(actor,
                            uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> mainThreadAction(() -> inspectInventory(actor,
                            uuid(change.targetUuid(), "targetUuid"))));
            case "INSPECT_ENDERCHEST" -> permissionSecurity().guardTargetHierarchy(actor,
                            uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> mainThreadAction(() -> inspectEnderChest(actor,
                            uuid(change.targetUuid(), "targetUuid"))));
            case "SPECTATE_TARGET" -> permissionSecurity().guardTargetHierarchy(actor,
                            uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> mainThreadAction(() -> spectateTarget(actor,
                            uuid(change.targetUuid(), "targetUuid"))))
                    .thenCompose(result -> linkReport(change.reportId(), "SPECTATE", null, actor, change.actorName())
                            .thenApply(v -> result));
            // jail itself returns a future, so mainThreadFuture is used to start it on the main
            // thread and pass on its later result.
            case "JAIL" -> permissionSecurity().guardTargetHierarchy(actor, uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> mainThreadFuture(() -> jail(
                            uuid(change.targetUuid(), "targetUuid"), actor, reason,
                            change.jailName(), change.duration())));
            // Release is called straight from the guard's continuation, with no main-thread hop,
            // on whichever thread completes the guard.
            case "UNJAIL" -> permissionSecurity().guardTargetHierarchy(actor, uuid(change.targetUuid(), "targetUuid"))
                    .thenCompose(v -> moderation().release(uuid(change.targetUuid(), "targetUuid")));
            // Staff note, report, ticket, home, kit, cooldown, nickname and profile actions go
            // straight to their handlers without a target hierarchy guard.
            case "STAFF_NOTE_ADD" -> addNote(uuid(change.targetUuid(), "targetUuid"),
                    actor, change.actorName(), change.note());
            case "STAFF_NOTE_EDIT" -> editNote(uuid(change.targetUuid(), "targetUuid"),
                    change.entityId(), change.note());
            case "STAFF_NOTE_DELETE" -> deleteNote(uuid(change.targetUuid(), "targetUuid"), change.entityId(), reason);
            case "REPORT_CLAIM" -> reportClaim(change.entityId(), actor, change.actorName());
            case "REPORT_CLOSE" -> reportClose(change.entityId(), actor);
            // For reassignment the new assignee is the target UUID, and the note field carries the
            // assignee's display name.
            case "REPORT_REASSIGN" -> reportReassign(change.entityId(),
                    uuid(change.targetUuid(), "targetUuid"), change.note());
            case "REPORT_NOTE_ADD" -> reportNote(change.entityId(), actor, change.actorName(), change.note());
            case "REPORT_STATUS_SET" -> reportStatus(change.entityId(), change.state());
            case "REPORT_PRIORITY_SET" -> reportPriority(change.entityId(), change.state());
            // Notification is on unless the state is "NO" in any case, so a null or empty state
            // still notifies the reporter. The resolution text comes from the raw reason.
            case "REPORT_RESOLVE" -> reportResolve(change.entityId(), actor, change.reason(),
                    change.note(), !"NO".equalsIgnoreCase(change.state()));
            case "TICKET_CLAIM" -> ticketClaim(change.entityId(), actor, change.actorName());
            case "TICKET_REPLY" -> ticketReply(change.entityId(), actor, change.actorName(), change.note());
            case "TICKET_CLOSE" -> ticketClose(change.entityId(), actor);
            case "TICKET_REOPEN" -> ticketReopen(change.entityId());
            case "TICKET_REASSIGN" -> ticketReassign(change.entityId(),
                    uuid(change.targetUuid(), "targetUuid"), change.note());
            case "TICKET_NOTE_ADD" -> ticketNote(change.entityId(), actor, change.actorName(), change.note());
            case "TICKET_STATUS_SET" -> ticketStatus(change.entityId(), change.state());
            case "TICKET_PRIORITY_SET" -> ticketPriority(change.entityId(), change.state());
            // Permission handlers take the whole change because they read many fields (group ids,
            // weights, revisions, contexts, expiry) and do their own actor checks.
            case "PERMISSION_GROUP_UPSERT" -> permissionGroupUpsert(change);
            case "PERMISSION_GROUP_DELETE" -> permissionGroupDelete(change);
            case "PERMISSION_GROUP_DUPLICATE" -> permissionGroupDuplicate(change);
            case "PERMISSION_PARENT_ADD" -> permissionParent(change, true);
            case "PERMISSION_PARENT_REMOVE" -> permissionParent(change, false);
            case "PERMISSION_GROUP_NODE_SET" -> permissionGroupNode(change);
            case "PERMISSION_USER_NODE_SET" -> permissionUserNode(change);
            case "PERMISSION_USER_GROUP_ADD" -> permissionUserGroup(change, true);
            case "PERMISSION_USER_GROUP_REMOVE" -> permissionUserGroup(change, false);
            case "PERMISSION_USER_PRIMARY" -> permissionPrimary(change);
            case "PERMISSION_LUCKPERMS_IMPORT" -> permissionLuckPermsImport(change);
            case "HOME_DELETE" -> homeDelete(uuid(change.targetUuid(), "targetUuid"), change.entityId());
            case "KIT_COOLDOWN_RESET" -> kitCooldownReset(uuid(change.targetUuid(), "targetUuid"), change.entityId());
            case "KIT_COOLDOWNS_RESET_ALL" -> kitCooldownResetAll(uuid(change.targetUuid(), "targetUuid"));
            case "COOLDOWN_RESET" -> cooldownReset(uuid(change.targetUuid(), "targetUuid"),
                    change.entityId(), change.note());
            case "COOLDOWNS_RESET_ALL" -> cooldownResetAll(uuid(change.targetUuid(), "targetUuid"));
            case "NICKNAME_SET" -> nicknameSet(uuid(change.targetUuid(), "targetUuid"), change.note());
            case "NICKNAME_RESET" -> nicknameReset(uuid(change.targetUuid(), "targetUuid"));
            case "PROFILE_STATUS_SET" -> profileStatus(uuid(change.targetUuid(), "targetUuid"), change.note());
            // Reset is implemented as setting an empty status, which profileStatus labels as
            // PROFILE_STATUS_RESET.
            case "PROFILE_STATUS_RESET" -> profileStatus(uuid(change.targetUuid(), "targetUuid"), "");
            case "CONFIG_SAVE" -> configSave(change, false);
            case "CONFIG_SAVE_RELOAD" -> configSave(change, true);
            // Restore always asks for a reload; configRestore drops it to a plain restore when the
            // file can't be live-reloaded safely.
            case "CONFIG_RESTORE" -> configRestore(change, true);
            case "BACKUP_CREATE" -> backupCreate(change);
            case "BACKUP_DELETE" -> backupDelete(change);
            case "BACKUP_RESTORE" -> backupRestore(change);
            case "FILE_SAVE" -> serverFileSave(change);
            case "FILE_CREATE" -> serverFileCreate(change);
            case "FILE_MKDIR" -> serverFileMkdir(change);
            case "FILE_RENAME" -> serverFileRename(change);
            case "FILE_DELETE" -> serverFileDelete(change);
            case "FILE_UPLOAD" -> serverFileUpload(change);
            case "CONSOLE_COMMAND" -> consoleCommand(change);
            case "CONSOLE_CLEAR" -> consoleClear();
            case "SYSTEM_RELOAD" -> systemReload();
            case "SYSTEM_FLUSH_CACHE" -> systemFlushCache();
            case "SYSTEM_MAINTENANCE_SET" -> systemMaintenance(change);
            case "SYSTEM_MAINTENANCE_SCHEDULE" -> systemMaintenanceSchedule(change);
            // Unknown actions return a failed future rather than throwing, so the ack carries
            // "Unsupported webpanel action: X".
            default -> CompletableFuture.failedFuture(
                    new IllegalArgumentException("Unsupported webpanel action: " + action));
        };
    }

    /**
     * The command text is in the note. The command is treated as critical-approved only when the
     * state is exactly "CRITICAL" ignoring case; any other value, null included, passes false.
     */
    private CompletableFuture<String> consoleCommand(WebPanelChange change) {
        boolean criticalApproved = "CRITICAL".equalsIgnoreCase(change.state());
        return mainThreadAction(() -> consoleCommands.execute(
                change.note(), actorName(change.actorName()), criticalApproved));
    }

    /**
     * Clearing the console buffer touches no Bukkit state, so it runs on the common ForkJoinPool
     * instead of the main thread.
     */
    private CompletableFuture<String> consoleClear() {
        return CompletableFuture.supplyAsync(() -> {
            console.clear();
            return "CONSOLE_BUFFER_CLEARED";
        });
    }

    /**
     * A false return from reloadNexCore becomes an exception inside mainThreadAction, so the panel
     * receives the failure message rather than a success label.
     */
    private CompletableFuture<String> systemReload() {
        return mainThreadAction(() -> {
            if (!plugin.reloadNexCore()) throw new IllegalStateException(
                    "NexCore reload failed; previous configuration remains active.");
            return "NEXCORE_RELOADED";
        });
    }

    /**
     * Completes with the label once the player cache's own flush future completes; a flush failure
     * fails the change.
     */
    private CompletableFuture<String> systemFlushCache() {
        return plugin.getDatabaseManager().playerCache().flushAll()
                .thenApply(v -> "PLAYER_CACHE_FLUSHED");
    }

    /**
     * Looks the module up by name on each call. A missing module, one of another type and a
     * disabled one all throw IllegalStateException. Callers invoke this inside a main-thread
     * lambda, so the exception surfaces as a failed change.
     */
    private MaintenanceModule maintenanceModule() {
        NexCoreModule module = plugin.getModuleManager().getModule("maintenance")
                .orElseThrow(() -> new IllegalStateException("Maintenance module is not registered."));
        if (!(module instanceof MaintenanceModule maintenance) || !maintenance.isEnabled()) {
            throw new IllegalStateException("Maintenance module is not enabled.");
        }
        return maintenance;
    }

    private CompletableFuture<String> systemMaintenance(WebPanelChange change) {
        // Only "ON" or "TRUE" (any case) enables maintenance; every other state, including "yes"
        // or null, disables it. Example: "on" gives MAINTENANCE_ENABLED and "1" gives
        // MAINTENANCE_DISABLED.
        boolean enabled = "ON".equalsIgnoreCase(change.state()) || "TRUE".equalsIgnoreCase(change.state());
        return mainThreadAction(() -> {
            // The console sender is passed as the acting sender, so the maintenance service sees a
            // console-initiated change rather than the panel user.
            maintenanceModule().service().setEnabled(MaintenanceScope.SERVER, enabled, Bukkit.getConsoleSender());
            return enabled ? "MAINTENANCE_ENABLED" : "MAINTENANCE_DISABLED";
        });
    }

    private CompletableFuture<String> systemMaintenanceSchedule(WebPanelChange change) {
        // The delay is parsed on the polling thread before the main-thread hop, so a parse error
        // fails the change before anything is scheduled.
        Duration delay = DurationParser.parse(change.duration(), "webpanel maintenance schedule");
        return mainThreadAction(() -> {
            maintenanceModule().service().schedule(MaintenanceScope.SERVER, delay, Bukkit.getConsoleSender());
            return "MAINTENANCE_SCHEDULED";
        });
    }

    /**
     * A new BackupPanelService is built per call; this class keeps no backup state between
     * changes.
     */
    private BackupPanelService backupPanel() {
        return new BackupPanelService(plugin);
    }

    /**
     * Backup create, delete and restore run off the main thread, and their results are prefixed
     * with the action so the panel can tell them apart.
     */
    private CompletableFuture<String> backupCreate(WebPanelChange c) {
        return CompletableFuture.supplyAsync(() -> "BACKUP_CREATED:" + backupPanel().create(
                c.note(), c.contexts(), actorName(c.actorName())));
    }

    private CompletableFuture<String> backupDelete(WebPanelChange c) {
        return CompletableFuture.supplyAsync(() -> "BACKUP_DELETED:" + backupPanel().delete(c.entityId()));
    }

    private CompletableFuture<String> backupRestore(WebPanelChange c) {
        return CompletableFuture.supplyAsync(() -> "BACKUP_RESTORED:" + backupPanel().restore(
                c.entityId(), actorName(c.actorName())));
    }

    /**
     * Runs on the common pool and forwards c.baseRevision() together with the new content, the
     * actor name and the raw reason to the file service.
     */
    private CompletableFuture<String> serverFileSave(WebPanelChange c) {
        return CompletableFuture.supplyAsync(() -> {
            ServerFileService.MutationResult result = serverFiles.save(c.entityId(), c.content(),
                    c.baseRevision(), actorName(c.actorName()), c.reason());
            return fileMutationJson(result);
        });
    }

    /**
     * For create, mkdir and rename the note field carries the second argument passed to the file
     * service, alongside the entity id.
     */
    private CompletableFuture<String> serverFileCreate(WebPanelChange c) {
        return CompletableFuture.supplyAsync(() -> fileMutationJson(serverFiles.createFile(
                c.entityId(), c.note(), c.content(), actorName(c.actorName()), c.reason())));
    }

    private CompletableFuture<String> serverFileMkdir(WebPanelChange c) {
        return CompletableFuture.supplyAsync(() -> fileMutationJson(serverFiles.createDirectory(
                c.entityId(), c.note(), actorName(c.actorName()), c.reason())));
    }

    private CompletableFuture<String> serverFileRename(WebPanelChange c) {
        return CompletableFuture.supplyAsync(() -> fileMutationJson(serverFiles.rename(
                c.entityId(), c.note(), actorName(c.actorName()), c.reason())));
    }

    private CompletableFuture<String> serverFileDelete(WebPanelChange c) {
        return CompletableFuture.supplyAsync(() -> fileMutationJson(serverFiles.delete(
                c.entityId(), actorName(c.actorName()), c.reason())));
    }

    /**
     * Upload uses the same arguments as save: entity id, content, base revision, actor name and
     * reason.
     */
    private CompletableFuture<String> serverFileUpload(WebPanelChange c) {
        return CompletableFuture.supplyAsync(() -> fileMutationJson(serverFiles.upload(
                c.entityId(), c.content(), c.baseRevision(), actorName(c.actorName()), c.reason())));
    }

    /**
     * Builds the result JSON by hand. Strings go through WebPanelJson.quote, while modifiedAt and
     * size are appended as bare numbers. Example: action "SAVE", path "a.yml", modifiedAt 5, size
     * 12 and safetyPath "b" give
     * {"action":"SAVE","path":"a.yml","modifiedAt":5,"size":12,"safetyPath":"b"} if quote wraps in
     * double quotes.
     */
    private static String fileMutationJson(ServerFileService.MutationResult result) {
        return "{\"action\":" + WebPanelJson.quote(result.action())
                + ",\"path\":" + WebPanelJson.quote(result.path())
                + ",\"modifiedAt\":" + result.modifiedAt()
                + ",\"size\":" + result.size()
                + ",\"safetyPath\":" + WebPanelJson.quote(result.safetyPath()) + '}';
    }

    /**
     * Like backupPanel, this builds a fresh service on every call, so one save can create several
     * instances.
     */
    private ConfigPanelService configPanel() {
        return new ConfigPanelService(plugin);
    }

    /**
     * Checks run in a fixed order: refuse an unsafe live reload, then the revision conflict check,
     * then validation, and only then save. Nothing is written when a check fails. Validation
     * errors are joined with " | ", so errors ["bad key", "bad type"] give "bad key | bad type".
     * assertConfigRevision throws rather than returning a failed future, which still becomes a
     * failed change because execute runs inside thenCompose.
     */
    private CompletableFuture<String> configSave(WebPanelChange c, boolean reload) {
        UUID actor = uuid(c.actorUuid(), "actorUuid");
        if (reload && !configPanel().reloadSafe(c.configFile()))
            return CompletableFuture.failedFuture(new IllegalStateException("RESTART_REQUIRED: This configuration cannot be live-reloaded safely from the web panel."));
        assertConfigRevision(c.configFile(), c.baseRevision());
        ConfigPanelService.ValidationResult validation = configPanel().validate(c.configFile(), c.content());
        if (!validation.valid()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(String.join(" | ", validation.errors())));
        }
        return configPanel().save(c.configFile(), c.content(), actor, actorName(c.actorName()),
                requiredReason(c.reason()), reload);
    }

    /**
     * Unlike configSave, a file that isn't reload-safe is still restored; the live reload is just
     * skipped.
     */
    private CompletableFuture<String> configRestore(WebPanelChange c, boolean reload) {
        assertConfigRevision(c.configFile(), c.baseRevision());
        boolean liveReload = reload && configPanel().reloadSafe(c.configFile());
        return configPanel().restore(c.configFile(), c.revisionId(), uuid(c.actorUuid(), "actorUuid"),
                actorName(c.actorName()), requiredReason(c.reason()), liveReload);
    }

    /**
     * Optimistic concurrency check against the file's modifiedAt. An expected value of zero or
     * less skips the check, so the write goes ahead unconditionally. Example: expected 1700 with
     * current 1800 throws "CONFLICT: Configuration changed on server (expected 1700, current
     * 1800)."
     */
    private void assertConfigRevision(String file, long expected) {
        if (expected <= 0L) return;
        long actual = configPanel().read(file).modifiedAt();
        if (actual != expected) {
            throw new IllegalStateException("CONFLICT: Configuration changed on server (expected "
                    + expected + ", current " + actual + ").");
        }
    }

    /**
     * ServicesManager.load returns null when no provider is registered, which happens when the
     * module is off; that null becomes a readable error here and in the lookups below.
     */
    private HomesService homes() {
        HomesService s = Bukkit.getServicesManager().load(HomesService.class);
        if (s == null) throw new IllegalStateException("Homes module is disabled.");
        return s;
    }

    private KitService kits() {
        KitService s = Bukkit.getServicesManager().load(KitService.class);
        if (s == null) throw new IllegalStateException("Kits module is disabled.");
        return s;
    }

    private NicknameService nicknames() {
        NicknameService s = Bukkit.getServicesManager().load(NicknameService.class);
        if (s == null) throw new IllegalStateException("Nicknames module is disabled.");
        return s;
    }

    private ProfileService profiles() {
        ProfileService s = Bukkit.getServicesManager().load(ProfileService.class);
        if (s == null) throw new IllegalStateException("Profiles module is disabled.");
        return s;
    }

    private CooldownService cooldowns() {
        CooldownService s = Bukkit.getServicesManager().load(CooldownService.class);
        if (s == null) throw new IllegalStateException("Cooldowns module is disabled.");
        return s;
    }

    /**
     * The home name is trimmed and required; a false result from adminDelete is reported as "Home
     * not found." rather than as success.
     */
    private CompletableFuture<String> homeDelete(UUID target, String name) {
        String value = requiredText(name, "Home name is required.");
        return homes().adminDelete(target, value).thenApply(ok -> {
            if (!ok) throw new IllegalArgumentException("Home not found.");
            return "HOME_DELETED:" + value;
        });
    }

    /**
     * Resets one kit claim; false means no claim existed for that kit and player.
     */
    private CompletableFuture<String> kitCooldownReset(UUID target, String kit) {
        String value = requiredText(kit, "Kit name is required.");
        return kits().resetClaim(target, value).thenApply(ok -> {
            if (!ok) throw new IllegalArgumentException("Kit claim not found.");
            return "KIT_RESET:" + value;
        });
    }

    /**
     * The result reports how many claims were reset, for example "KIT_RESETS:3".
     */
    private CompletableFuture<String> kitCooldownResetAll(UUID target) {
        return kits().resetClaims(target).thenApply(count -> "KIT_RESETS:" + count);
    }

    /**
     * The cooldown id comes from entityId and the scope from the note. Only "network" (any case)
     * selects the network scope; any other non-blank scope passes false, and a blank scope is
     * rejected.
     */
    private CompletableFuture<String> cooldownReset(UUID target, String id, String scope) {
        String value = requiredText(id, "Cooldown id is required.");
        String normalizedScope = requiredText(scope, "Cooldown scope is required.");
        boolean network = normalizedScope.equalsIgnoreCase("network");
        return cooldowns().resetPersistent(target, value, network).thenApply(v -> "COOLDOWN_RESET:" + value);
    }

    private CompletableFuture<String> cooldownResetAll(UUID target) {
        return cooldowns().resetAllPersistent(target).thenApply(count -> "COOLDOWNS_RESET:" + count);
    }

    /**
     * The nickname is checked with validatePanel before anything is stored, and any result other
     * than OK is named in the error. Any store result other than SUCCESS is reported as already in
     * use. Visuals are refreshed only after a successful store, so an online player never shows a
     * nickname that wasn't saved.
     */
    private CompletableFuture<String> nicknameSet(UUID target, String nickname) {
        String value = requiredText(nickname, "Nickname is required.");
        NicknameService service = nicknames();
        NicknameService.Validation validation = service.validatePanel(value);
        if (validation != NicknameService.Validation.OK) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Nickname rejected: " + validation));
        }
        return service.set(target, value).thenCompose(result -> {
            if (result != NicknameRepository.SetResult.SUCCESS) {
                return CompletableFuture.failedFuture(new IllegalStateException("Nickname is already in use."));
            }
            return refreshNicknameVisual(target, service, value).thenApply(v -> "NICKNAME_SET");
        });
    }

    /**
     * The stored nickname is removed first, then visuals are cleared by passing a null nickname to
     * refreshNicknameVisual.
     */
    private CompletableFuture<String> nicknameReset(UUID target) {
        NicknameService service = nicknames();
        return service.remove(target).thenCompose(v -> refreshNicknameVisual(target, service, null))
                .thenApply(v -> "NICKNAME_RESET");
    }

    /**
     * Bridges a main-thread task into a future. It runs inline when already on the primary thread,
     * otherwise on the next scheduler tick. An offline target is skipped but the future still
     * completes normally, so a reset or set for an offline player succeeds. A null nickname clears
     * visuals; otherwise they are applied.
     */
    private CompletableFuture<Void> refreshNicknameVisual(UUID target, NicknameService service, String nickname) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        Runnable run = () -> {
            try {
                Player player = Bukkit.getPlayer(target);
                if (player != null && player.isOnline()) {
                    if (nickname == null) service.clearVisuals(player);
                    else service.applyVisuals(player, nickname);
                }
                result.complete(null);
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        };
        if (Bukkit.isPrimaryThread()) run.run();
        else Bukkit.getScheduler().runTask(plugin, run);
        return result;
    }

    /**
     * A null status becomes empty and the text is trimmed before the length check. The maximum is
     * read from the profile settings on every call. Example: with a maximum of 64, a 70-character
     * status fails, and "   " trims to empty and is labelled PROFILE_STATUS_RESET.
     */
    private CompletableFuture<String> profileStatus(UUID target, String status) {
        String value = status == null ? "" : status.trim();
        int max = ProfilesSettings.load(plugin.getConfigService()).maxStatusLength();
        if (value.length() > max) return CompletableFuture.failedFuture(
                new IllegalArgumentException("Profile status is too long (max " + max + ")."));
        return profiles().setStatus(target, value)
                .thenApply(v -> value.isBlank() ? "PROFILE_STATUS_RESET" : "PROFILE_STATUS_SET");
    }

    private PermissionService permissions() {
        PermissionService s = Bukkit.getServicesManager().load(PermissionService.class);
        if (s == null) throw new IllegalStateException("Ranks & permissions module is disabled.");
        return s;
    }

    /**
     * Most moderation and permission actions depend on this lookup, so without the service every
     * guarded action fails with the same message.
     */
    private PermissionSecurityService permissionSecurity() {
        PermissionSecurityService s = Bukkit.getServicesManager().load(PermissionSecurityService.class);
        if (s == null) throw new IllegalStateException("Permission security service is unavailable.");
        return s;
    }

    private LuckPermsImportService luckPermsImport() {
        LuckPermsImportService s = Bukkit.getServicesManager().load(LuckPermsImportService.class);
        if (s == null) throw new IllegalStateException("LuckPerms import service is unavailable.");
        return s;
    }

    /**
     * Steps run in this order: normalise the id, check the group revision, require a display name,
     * then parse weight and priority within -100000..100000. The default flag is true only for
     * "true" in any case. Description, prefix, suffix and colour are trimmed and cut to 512, 256,
     * 256 and 32 characters. The revision stored in the model is at least 1, so a base revision of
     * 0 gives 1. The guard receives the new weight, so the security service can compare it before
     * the write.
     */
    private CompletableFuture<String> permissionGroupUpsert(WebPanelChange c) {
        String id = groupId(c.groupId());
        assertGroupRevision(id, c.baseRevision());
        String display = requiredText(c.displayName(), "Display name is required.");
        int weight = integer(c.weight(), "weight", -100000, 100000);
        int priority = integer(c.priority(), "priority", -100000, 100000);
        boolean def = Boolean.parseBoolean(c.defaultGroup());
        var group = new PermissionModels.Group(id, display, trim(c.description(), 512), trim(c.prefix(), 256),
                trim(c.suffix(), 256), trim(c.color(), 32), weight, priority, def,
                Math.max(1L, c.baseRevision()));
        return permissionSecurity().guardGroupMutation(uuid(c.actorUuid(), "actorUuid"), id, weight, null)
                .thenCompose(v -> permissions().createOrUpdateGroup(group)).thenApply(v -> "GROUP:" + id);
    }

    /**
     * A false result from deleteGroup means the group didn't exist and fails the change.
     */
    private CompletableFuture<String> permissionGroupDelete(WebPanelChange c) {
        String id = groupId(c.groupId());
        assertGroupRevision(id, c.baseRevision());
        return permissionSecurity().guardGroupMutation(uuid(c.actorUuid(), "actorUuid"), id, null, null)
                .thenCompose(v -> permissions().deleteGroup(id)).thenApply(ok -> {
                    if (!ok) throw new IllegalArgumentException("Group not found.");
                    return "DELETED:" + id;
                });
    }

    /**
     * The revision check and the guard both apply to the source group only; the new group id is
     * just validated for format. The display name is required for the copy.
     */
    private CompletableFuture<String> permissionGroupDuplicate(WebPanelChange c) {
        String source = groupId(c.groupId());
        String target = groupId(c.newGroupId());
        assertGroupRevision(source, c.baseRevision());
        String display = requiredText(c.displayName(), "Display name is required.");
        return permissionSecurity().guardGroupMutation(uuid(c.actorUuid(), "actorUuid"), source, null, null)
                .thenCompose(v -> permissions().duplicateGroup(source, target, display))
                .thenApply(v -> "DUPLICATED:" + source + ":" + target);
    }

    /**
     * The parent id goes to the guard so the security service sees which group would be inherited.
     * The label always names the parent, whether it was added or removed.
     */
    private CompletableFuture<String> permissionParent(WebPanelChange c, boolean add) {
        String id = groupId(c.groupId());
        String parent = groupId(c.parentId());
        assertGroupRevision(id, c.baseRevision());
        return permissionSecurity().guardGroupMutation(uuid(c.actorUuid(), "actorUuid"), id, null, parent)
                .thenCompose(v -> add ? permissions().addParent(id, parent)
                : permissions().removeParent(id, parent))
                .thenApply(ok -> (add ? "PARENT_ADDED:" : "PARENT_REMOVED:") + parent);
    }

    /**
     * The state must parse as a PermissionState and the expiry, if given, must be in the future;
     * both are checked before the guard runs. The result label is the state and the node, for
     * example "ALLOW:some.node".
     */
    private CompletableFuture<String> permissionGroupNode(WebPanelChange c) {
        String group = groupId(c.groupId());
        assertGroupRevision(group, c.baseRevision());
        PermissionState state = permissionState(c.state());
        Long expires = expires(c.expiresAt());
        return permissionSecurity().guardGroupMutation(uuid(c.actorUuid(), "actorUuid"), group, null, null)
                .thenCompose(v ->
                        permissions().setGroupNode(group, c.permission(), state, c.contexts(), expires))
                .thenApply(v -> state + ":" + c.permission());
    }

    /**
     * User nodes are guarded by guardUserMutation with a null group, because no group assignment
     * is involved.
     */
    private CompletableFuture<String> permissionUserNode(WebPanelChange c) {
        UUID target = uuid(c.targetUuid(), "targetUuid");
        UUID actor = uuid(c.actorUuid(), "actorUuid");
        PermissionState state = permissionState(c.state());
        Long expires = expires(c.expiresAt());
        return permissionSecurity().guardUserMutation(actor, target, null)
                .thenCompose(v -> permissions().setUserNode(
                        target, c.permission(), state, c.contexts(), expires))
                .thenApply(v -> state + ":" + c.permission());
    }

    /**
     * For adds, the expiry and primary flag are parsed inside the continuation, so an invalid
     * expiry fails only after the guard has passed. Removal fails when the player isn't in the
     * group.
     */
    private CompletableFuture<String> permissionUserGroup(WebPanelChange c, boolean add) {
        UUID target = uuid(c.targetUuid(), "targetUuid");
        UUID actor = uuid(c.actorUuid(), "actorUuid");
        String group = groupId(c.groupId());
        return permissionSecurity().guardUserMutation(actor, target, group).thenCompose(v -> {
            if (add) {
                Long expires = expires(c.expiresAt());
                boolean primary = Boolean.parseBoolean(c.primaryGroup());
                return permissions().addUserGroup(target, group, primary, expires)
                        .thenApply(x -> "GROUP_ADDED:" + group);
            }
            return permissions().removeUserGroup(target, group).thenApply(ok -> {
                if (!ok) throw new IllegalArgumentException("Player is not in that group.");
                return "GROUP_REMOVED:" + group;
            });
        });
    }

    /**
     * setPrimary returns false when the player isn't a member of the group, which fails the
     * change.
     */
    private CompletableFuture<String> permissionPrimary(WebPanelChange c) {
        UUID target = uuid(c.targetUuid(), "targetUuid");
        UUID actor = uuid(c.actorUuid(), "actorUuid");
        String group = groupId(c.groupId());
        return permissionSecurity().guardUserMutation(actor, target, group)
                .thenCompose(v -> permissions().setPrimary(target, group)).thenApply(ok -> {
                    if (!ok) throw new IllegalArgumentException("Player is not in that group.");
                    return "PRIMARY:" + group;
                });
    }

    /**
     * The import runs only after requireOverride succeeds for the actor. The result summarises the
     * counts and the backup file name, for example
     * "LUCKPERMS_IMPORTED:groups=4,groupNodes=120,parents=3,users=10,userNodes=15,backup=file.json".
     */
    private CompletableFuture<String> permissionLuckPermsImport(WebPanelChange c) {
        UUID actor = uuid(c.actorUuid(), "actorUuid");
        return permissionSecurity().requireOverride(actor)
                .thenCompose(v -> luckPermsImport().importAll())
                .thenApply(r -> "LUCKPERMS_IMPORTED:groups=" + r.groups()
                        + ",groupNodes=" + r.groupNodes() + ",parents=" + r.parents()
                        + ",users=" + r.users() + ",userNodes=" + r.userNodes()
                        + ",backup=" + r.backup().getFileName());
    }

    /**
     * Negative amounts are rejected and zero is allowed. Any action other than SET or ADD falls to
     * take, which from execute can only be ECONOMY_REMOVE. On success the new balance is returned
     * with toPlainString, so a balance of 1E+3 is sent as "1000".
     */
    private CompletableFuture<String> economy(String action, UUID target, UUID actor,
                                              BigDecimal amount, String reason) {
        EconomyService service = Bukkit.getServicesManager().load(EconomyService.class);
        if (service == null) return CompletableFuture.failedFuture(new IllegalStateException("Economy module is disabled."));
        if (amount.signum() < 0) return CompletableFuture.failedFuture(new IllegalArgumentException("Amount must not be negative."));
        CompletableFuture<EconomyRepository.MutationResult> future = switch (action) {
            case "ECONOMY_SET" -> service.set(target, amount, actor, reason);
            case "ECONOMY_ADD" -> service.give(target, amount, actor, reason);
            default -> service.take(target, amount, actor, reason);
        };
        return future.thenApply(result -> {
            // A rejected mutation carries the service's failure text when present, otherwise a
            // generic message.
            if (!result.success()) throw new IllegalStateException(result.failure() == null
                    ? "Economy mutation rejected." : result.failure());
            return result.balanceAfter().toPlainString();
        });
    }

    /**
     * Bank removal is adminAdd with the negated amount: removing 25 sends -25. The earlier sign
     * check ensures only non-negative input reaches the negation.
     */
    private CompletableFuture<String> bank(String action, UUID target, UUID actor,
                                           BigDecimal amount, String reason) {
        BankingService service = Bukkit.getServicesManager().load(BankingService.class);
        if (service == null) return CompletableFuture.failedFuture(new IllegalStateException("Banking module is disabled."));
        if (amount.signum() < 0) return CompletableFuture.failedFuture(new IllegalArgumentException("Amount must not be negative."));
        CompletableFuture<BankRepository.AdminResult> future;
        if (action.equals("BANK_SET")) future = service.adminSet(target, amount, actor, reason);
        else if (action.equals("BANK_ADD")) future = service.adminAdd(target, amount, actor, reason);
        else future = service.adminAdd(target, amount.negate(), actor, reason);
        return future.thenApply(result -> {
            if (!result.success()) throw new IllegalStateException(result.failure() == null
                    ? "Bank mutation rejected." : result.failure());
            return result.balance().toPlainString();
        });
    }

    /**
     * The duration is parsed inside a try block so a bad value becomes a failed future instead of
     * a synchronous throw. A blank duration gives null, which is passed to the service as is. A
     * blank actor name is recorded as "Web Panel".
     */
    private CompletableFuture<String> punish(String action, UUID target, UUID actor, String actorName, String reason,
                                             String durationText, String reportId) {
        PunishmentService service = Bukkit.getServicesManager().load(PunishmentService.class);
        if (service == null) return CompletableFuture.failedFuture(new IllegalStateException("Moderation module is disabled."));
        Duration duration;
        try {
            duration = parseOptionalDuration(durationText, "webpanel punishment duration");
        } catch (RuntimeException error) {
            return CompletableFuture.failedFuture(error);
        }
        PunishmentService.Type type = action.equals("BAN") ? PunishmentService.Type.BAN : PunishmentService.Type.MUTE;
        return service.punish(target, type, reason, actor, actorName == null || actorName.isBlank()
                ? "Web Panel" : actorName, duration)
                .thenApply(p -> {
                    // The kick for an online banned player is handed to the database manager's
                    // main-thread runner and not waited for, so the result doesn't depend on it.
                    if (type == PunishmentService.Type.BAN) plugin.getDatabaseManager().onMainThread(() -> {
                        Player online = Bukkit.getPlayer(target);
                        if (online != null) online.kickPlayer("Banned: " + reason);
                    });
                    // The result is "PERMANENT:<id>" when there's no expiry, otherwise
                    // "<expiresAt>:<id>".
                    return p.expiresAt() == null ? "PERMANENT:" + p.id() : p.expiresAt() + ":" + p.id();
                })
                .thenCompose(result -> {
                    Long punishmentId;
                    try {
                        // The punishment id is recovered from the text after the last colon, so an
                        // expiry value containing colons still yields the id. Example:
                        // "PERMANENT:42" gives 42. If parsing fails, the report is linked with a
                        // null id.
                        punishmentId = Long.parseLong(result.substring(result.lastIndexOf(':') + 1));
                    } catch (Exception e) {
                        punishmentId = null;
                    }
                    return linkReport(reportId, action, punishmentId, actor, actorName)
                            .thenApply(v -> result);
                });
    }

    /**
     * Clears punishments of the chosen type and returns how many were cleared as a plain number
     * string.
     */
    private CompletableFuture<String> clearPunishment(String action, UUID target, String reason) {
        PunishmentService service = Bukkit.getServicesManager().load(PunishmentService.class);
        if (service == null) return CompletableFuture.failedFuture(new IllegalStateException("Moderation module is disabled."));
        PunishmentService.Type type = action.equals("UNBAN")
                ? PunishmentService.Type.BAN : PunishmentService.Type.MUTE;
        return service.clear(target, type).thenApply(count -> Integer.toString(count));
    }

    /**
     * Throws with the role in the message, such as "Target player must be online for this
     * action.", which becomes the ack text through rootMessage.
     */
    private Player online(UUID uuid, String role) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null || !player.isOnline()) throw new IllegalStateException(role + " must be online for this action.");
        return player;
    }

    private String heal(UUID target) {
        Player player = online(target, "Target player");
        // Restores health to the player's maximum and removes fire ticks so the player doesn't
        // keep burning.
        player.setHealth(player.getMaxHealth());
        player.setFireTicks(0);
        return "HEALED:" + target;
    }

    private String feed(UUID target) {
        Player player = online(target, "Target player");
        // 20 is a full Minecraft hunger bar; saturation is set to 20 and exhaustion cleared so
        // hunger doesn't drop again right away.
        player.setFoodLevel(20);
        player.setSaturation(20.0F);
        player.setExhaustion(0.0F);
        return "FED:" + target;
    }

    /**
     * Both players must be online. The message is sent by dispatching the msg command as the
     * actor, so the server's own messaging command handles it; a false return means no command
     * handled it.
     */
    private String message(UUID actor, UUID target, String raw) {
        Player sender = online(actor, "Panel actor");
        Player receiver = online(target, "Target player");
        String message = requiredText(raw, "A message is required.");
        if (!Bukkit.dispatchCommand(sender, "msg " + receiver.getName() + " " + message))
            throw new IllegalStateException("Private messaging is unavailable.");
        return "MESSAGED:" + target;
    }

    private String teleportTo(UUID actor, UUID target) {
        Player staff = online(actor, "Panel actor");
        Player player = online(target, "Target player");
        // The target's location is cloned before teleporting, so the staff teleport works on a
        // separate copy of that location.
        if (!staff.teleport(player.getLocation().clone()))
            throw new IllegalStateException("Teleport was rejected by Bukkit.");
        return "TELEPORTED_TO:" + target;
    }

    private String teleportHere(UUID actor, UUID target) {
        Player staff = online(actor, "Panel actor");
        Player player = online(target, "Target player");
        // Same as teleportTo with the roles reversed: the target is moved to the staff member's
        // location.
        if (!player.teleport(staff.getLocation().clone()))
            throw new IllegalStateException("Teleport was rejected by Bukkit.");
        return "TELEPORTED_HERE:" + target;
    }

    private String inspectInventory(UUID actor, UUID target) {
        Player staff = online(actor, "Panel actor");
        Player player = online(target, "Target player");
        // Opens the target's live inventory in the staff member's client, not a copy of it.
        staff.openInventory(player.getInventory());
        return "INVENTORY_OPENED:" + target;
    }

    private String inspectEnderChest(UUID actor, UUID target) {
        Player staff = online(actor, "Panel actor");
        Player player = online(target, "Target player");
        staff.openInventory(player.getEnderChest());
        return "ENDERCHEST_OPENED:" + target;
    }

    private String spectateTarget(UUID actor, UUID target) {
        Player staff = online(actor, "Panel actor");
        Player player = online(target, "Target player");
        // Spectator mode is set before the teleport and before setSpectatorTarget, because a
        // spectator target only applies to a player in spectator mode.
        staff.setGameMode(GameMode.SPECTATOR);
        if (!staff.teleport(player.getLocation().clone()))
            throw new IllegalStateException("Teleport was rejected by Bukkit.");
        staff.setSpectatorTarget(player);
        return "SPECTATING:" + target;
    }

    private ReportsPanelService reports() {
        var service = Bukkit.getServicesManager().load(ReportsPanelService.class);
        if (service == null) throw new IllegalStateException("Reports module is disabled.");
        return service;
    }

    private TicketsPanelService tickets() {
        var service = Bukkit.getServicesManager().load(TicketsPanelService.class);
        if (service == null) throw new IllegalStateException("Tickets module is disabled.");
        return service;
    }

    /**
     * Linking is optional: a null or blank report id completes at once with no service lookup, so
     * actions without a report never need the reports module.
     */
    private CompletableFuture<Void> linkReport(String raw, String action, Long punishmentId,
                                               UUID actor, String actorName) {
        if (raw == null || raw.isBlank()) return CompletableFuture.completedFuture(null);
        return reports().linkAction(positiveId(raw, "report id"), action, punishmentId,
                actor, actorName(actorName));
    }

    /**
     * A successful claim also moves the report to IN_PROGRESS; a refused claim stops before the
     * status change.
     */
    private CompletableFuture<String> reportClaim(String raw, UUID actor, String actorName) {
        long id = positiveId(raw, "report id");
        return reports().claim(id, actor, actorName(actorName)).thenCompose(ok -> {
            if (!ok) throw new IllegalStateException("Report could not be claimed.");
            return reports().setStatus(id, "IN_PROGRESS").thenApply(v -> "CLAIMED:" + id);
        });
    }

    /**
     * Closing sets the status to CLOSED only after close returns true.
     */
    private CompletableFuture<String> reportClose(String raw, UUID actor) {
        long id = positiveId(raw, "report id");
        return reports().close(id, actor).thenCompose(ok -> {
            if (!ok) throw new IllegalStateException("Report could not be closed.");
            return reports().setStatus(id, "CLOSED").thenApply(v -> "CLOSED:" + id);
        });
    }

    private CompletableFuture<String> reportReassign(String raw, UUID staff, String staffName) {
        long id = positiveId(raw, "report id");
        return reports().assign(id, staff, requiredText(staffName, "Assignee name is required."))
                .thenCompose(ok -> {
                    if (!ok) throw new IllegalStateException("Report could not be reassigned.");
                    return reports().setStatus(id, "IN_PROGRESS").thenApply(v -> "REASSIGNED:" + id);
                });
    }

    private CompletableFuture<String> reportNote(String raw, UUID actor, String actorName, String note) {
        long id = positiveId(raw, "report id");
        return reports().addNote(id, actor, actorName(actorName), requiredText(note, "A support note is required."))
                .thenApply(n -> "NOTE_ADDED:" + n.id());
    }

    private CompletableFuture<String> reportStatus(String raw, String state) {
        long id = positiveId(raw, "report id");
        String st = supportStatus(state);
        return reports().setStatus(id, st).thenApply(v -> "STATUS:" + st);
    }

    /**
     * The current report is loaded first so setPriority can be given a fallback workflow state
     * from WebPanelReadProcessor; a report that isn't found uses "OPEN".
     */
    private CompletableFuture<String> reportPriority(String raw, String state) {
        long id = positiveId(raw, "report id");
        String pr = supportPriority(state);
        return reports().find(id).thenCompose(found -> reports().setPriority(id, pr,
                found.map(WebPanelReadProcessor::reportWorkflowFallback).orElse("OPEN"))).thenApply(v -> "PRIORITY:" + pr);
    }

    /**
     * The report is looked up before closing, both to fail early when it's missing and to get the
     * reporter UUID for the notice. The order is close, then resolve with an empty note when none
     * was given, then the optional in-game notice on the main thread. An offline reporter gets no
     * message, but the change still succeeds.
     */
    private CompletableFuture<String> reportResolve(String raw, UUID actor, String resolution, String note,
                                                    boolean notify) {
        long id = positiveId(raw, "report id");
        String value = requiredText(resolution, "A resolution is required.");
        return reports().find(id).thenCompose(found -> {
            if (found.isEmpty()) throw new IllegalStateException("Report could not be resolved.");
            var report = found.get();
            return reports().close(id, actor).thenCompose(ok -> {
                if (!ok) throw new IllegalStateException("Report could not be resolved.");
                return reports().resolve(id, value, note == null ? "" : note, notify).thenCompose(v -> {
                    if (!notify) return CompletableFuture.completedFuture("RESOLVED:" + id);
                    return mainThreadAction(() -> {
                        Player reporter = Bukkit.getPlayer(report.reporterUuid());
                        if (reporter != null && reporter.isOnline()) {
                            plugin.getMessageService().sendPlayer(reporter, "reports.panel-resolved-notify",
                                    Map.of("id", id, "resolution", value));
                        }
                        return "RESOLVED:" + id;
                    });
                });
            });
        });
    }

    private CompletableFuture<String> ticketClaim(String raw, UUID actor, String actorName) {
        long id = positiveId(raw, "ticket id");
        return tickets().claim(id, actor, actorName(actorName)).thenCompose(ok -> {
            if (!ok) throw new IllegalStateException("Ticket could not be claimed.");
            return tickets().setStatus(id, "IN_PROGRESS").thenApply(v -> "CLAIMED:" + id);
        });
    }

    /**
     * The ticket is loaded first to find the owner. After a successful reply an online owner gets
     * two messages: the reply notice and a conversation entry stamped with a new SimpleDateFormat
     * in "yyyy-MM-dd HH:mm" using the server's default time zone. An offline owner gets no message
     * and the change still succeeds.
     */
    private CompletableFuture<String> ticketReply(String raw, UUID actor, String actorName, String note) {
        long id = positiveId(raw, "ticket id");
        String text = requiredText(note, "A ticket reply is required.");
        String author = actorName(actorName);
        return tickets().find(id).thenCompose(found -> {
            var ticket = found.orElseThrow(() -> new IllegalArgumentException("Ticket not found."));
            return tickets().reply(id, actor, author, text).thenCompose(ok -> {
                if (!ok) throw new IllegalStateException("Ticket reply failed.");
                return mainThreadAction(() -> {
                    Player owner = Bukkit.getPlayer(ticket.playerUuid());
                    if (owner != null && owner.isOnline()) {
                        plugin.getMessageService().sendPlayer(owner, "tickets.reply-notify",
                                Map.of("id", id, "author", author));
                        plugin.getMessageService().sendPlayer(owner, "tickets.conversation-entry",
                                Map.of("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()),
                                        "role", "Staff", "author", author, "message", text));
                    }
                    return "REPLIED:" + id;
                });
            });
        });
    }

    private CompletableFuture<String> ticketClose(String raw, UUID actor) {
        long id = positiveId(raw, "ticket id");
        return tickets().close(id, actor).thenCompose(ok -> {
            if (!ok) throw new IllegalStateException("Ticket could not be closed.");
            return tickets().setStatus(id, "CLOSED").thenApply(v -> "CLOSED:" + id);
        });
    }

    /**
     * Reopening sets the status to OPEN only after reopen returns true.
     */
    private CompletableFuture<String> ticketReopen(String raw) {
        long id = positiveId(raw, "ticket id");
        return tickets().reopen(id).thenCompose(ok -> {
            if (!ok) throw new IllegalStateException("Ticket could not be reopened.");
            return tickets().setStatus(id, "OPEN").thenApply(v -> "REOPENED:" + id);
        });
    }

    /**
     * Same flow as report reassignment: the target UUID is the new assignee and the note holds
     * their name.
     */
    private CompletableFuture<String> ticketReassign(String raw, UUID staff, String staffName) {
        long id = positiveId(raw, "ticket id");
        return tickets().assign(id, staff, requiredText(staffName, "Assignee name is required."))
                .thenCompose(ok -> {
                    if (!ok) throw new IllegalStateException("Ticket could not be reassigned.");
                    return tickets().setStatus(id, "IN_PROGRESS").thenApply(v -> "REASSIGNED:" + id);
                });
    }

    private CompletableFuture<String> ticketNote(String raw, UUID actor, String actorName, String note) {
        long id = positiveId(raw, "ticket id");
        return tickets().addNote(id, actor, actorName(actorName), requiredText(note, "A support note is required."))
                .thenApply(n -> "NOTE_ADDED:" + n.id());
    }

    private CompletableFuture<String> ticketStatus(String raw, String state) {
        long id = positiveId(raw, "ticket id");
        String st = supportStatus(state);
        return tickets().setStatus(id, st).thenApply(v -> "STATUS:" + st);
    }

    private CompletableFuture<String> ticketPriority(String raw, String state) {
        long id = positiveId(raw, "ticket id");
        String pr = supportPriority(state);
        return tickets().find(id).thenCompose(found -> tickets().setPriority(id, pr,
                found.map(WebPanelReadProcessor::ticketWorkflowFallback).orElse("OPEN"))).thenApply(v -> "PRIORITY:" + pr);
    }

    /**
     * String.valueOf turns null into "null", which falls to the default branch, so a missing
     * status is rejected. Example: " waiting_for_staff " gives WAITING_FOR_STAFF.
     */
    private String supportStatus(String raw) {
        String v = String.valueOf(raw).trim().toUpperCase(Locale.ROOT);
        return switch (v) {
            case "OPEN", "IN_PROGRESS", "WAITING_FOR_PLAYER", "WAITING_FOR_STAFF",
                    "RESOLVED", "CLOSED" -> v;
            default -> throw new IllegalArgumentException("Invalid support status.");
        };
    }

    /**
     * Accepts exactly five priority names after trimming and upper-casing; "urgent" or null is
     * rejected.
     */
    private String supportPriority(String raw) {
        String v = String.valueOf(raw).trim().toUpperCase(Locale.ROOT);
        return switch (v) {
            case "LOW", "NORMAL", "MEDIUM", "HIGH", "CRITICAL" -> v;
            default -> throw new IllegalArgumentException("Invalid support priority.");
        };
    }

    private ModerationPanelService moderation() {
        ModerationPanelService service = Bukkit.getServicesManager().load(ModerationPanelService.class);
        if (service == null) throw new IllegalStateException("Moderation module is disabled.");
        return service;
    }

    private CompletableFuture<String> warn(UUID target, UUID actor, String actorName, String reason) {
        return moderation().warn(target, actor, actorName(actorName), reason)
                .thenApply(w -> Long.toString(w.id()));
    }

    /**
     * The warning id must be a positive number; false means the warning was missing or already
     * inactive.
     */
    private CompletableFuture<String> unwarn(UUID target, String id, String reason) {
        long warningId = positiveId(id, "warning id");
        return moderation().removeWarning(target, warningId).thenApply(ok -> {
            if (!ok) throw new IllegalArgumentException("Warning not found or already inactive.");
            return "REMOVED:" + warningId;
        });
    }

    /**
     * A blank jail name fails as a future, while a bad duration throws. This method runs inside
     * mainThreadFuture's try block, so both end up as a failed change.
     */
    private CompletableFuture<String> jail(UUID target, UUID actor, String reason,
                                           String jailName, String durationText) {
        if (jailName == null || jailName.isBlank())
            return CompletableFuture.failedFuture(new IllegalArgumentException("A jail is required."));
        Duration duration = parseOptionalDuration(durationText, "webpanel jail duration");
        return moderation().jail(target, jailName.trim(), duration, actor, reason);
    }

    /**
     * The service returns the new note id, which is sent back as a plain number string.
     */
    private CompletableFuture<String> addNote(UUID target, UUID actor, String actorName, String note) {
        String text = requiredText(note, "A staff note is required.");
        return moderation().addNote(target, actor, actorName(actorName), text)
                .thenApply(id -> Long.toString(id));
    }

    private CompletableFuture<String> editNote(UUID target, String id, String note) {
        long noteId = positiveId(id, "note id");
        String text = requiredText(note, "A staff note is required.");
        return moderation().editNote(target, noteId, text).thenApply(ok -> {
            if (!ok) throw new IllegalArgumentException("Staff note not found.");
            return "EDITED:" + noteId;
        });
    }

    /**
     * Deletion needs a positive note id; false means no such note for that target.
     */
    private CompletableFuture<String> deleteNote(UUID target, String id, String reason) {
        long noteId = positiveId(id, "note id");
        return moderation().deleteNote(target, noteId).thenApply(ok -> {
            if (!ok) throw new IllegalArgumentException("Staff note not found.");
            return "DELETED:" + noteId;
        });
    }

    /**
     * Bridges a main-thread Callable into a future. It runs inline when already on the primary
     * thread, which saves a tick, otherwise on the next scheduler tick. Any Throwable, checked
     * exceptions included, completes the future exceptionally, so a handler's throw becomes a
     * failed ack.
     */
    private CompletableFuture<String> mainThreadAction(Callable<String> action) {
        CompletableFuture<String> result = new CompletableFuture<>();
        Runnable run = () -> {
            try { result.complete(action.call()); } catch (Throwable error) { result.completeExceptionally(error); }
        };
        if (Bukkit.isPrimaryThread()) run.run();
        else Bukkit.getScheduler().runTask(plugin, run);
        return result;
    }

    /**
     * Starts an asynchronous action on the main thread and mirrors its outcome into the returned
     * future. Only the start is pinned to the main thread; the mirrored completion happens on
     * whichever thread finishes the inner future. A synchronous throw from the Callable also fails
     * the result.
     */
    private CompletableFuture<String> mainThreadFuture(Callable<CompletableFuture<String>> action) {
        CompletableFuture<String> result = new CompletableFuture<>();
        Runnable run = () -> {
            try {
                action.call().whenComplete((value, error) -> {
                    if (error != null) result.completeExceptionally(error);
                    else result.complete(value);
                });
            } catch (Throwable error) { result.completeExceptionally(error); }
        };
        if (Bukkit.isPrimaryThread()) run.run();
        else Bukkit.getScheduler().runTask(plugin, run);
        return result;
    }

    /**
     * A null or blank text means no duration and returns null. Any parsed value of zero or less is
     * rejected, so "0s" can't be used as a duration.
     */
    private static Duration parseOptionalDuration(String text, String path) {
        if (text == null || text.isBlank()) return null;
        Duration duration = DurationParser.parse(text, path);
        if (duration.isZero() || duration.isNegative()) {
            throw new IllegalArgumentException("Duration must be positive.");
        }
        return duration;
    }

    /**
     * Long.parseLong throws NumberFormatException for null, empty or non-numeric text, and zero or
     * negative values are forced down the same path. Example: "0", "-3" and "x" all give "Invalid
     * report id." when field is "report id".
     */
    private static long positiveId(String raw, String field) {
        try {
            long value = Long.parseLong(raw);
            if (value <= 0L) throw new NumberFormatException();
            return value;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid " + field + ".", e);
        }
    }

    private static String requiredText(String raw, String message) {
        if (raw == null || raw.isBlank()) throw new IllegalArgumentException(message);
        return raw.trim();
    }

    /**
     * Blank names fall back to "Web Panel"; other names are kept untrimmed.
     */
    private static String actorName(String raw) {
        return raw == null || raw.isBlank() ? "Web Panel" : raw;
    }

    /**
     * UUID.fromString throws for null or badly formed input, and both are reported as "Invalid
     * actorUuid." or "Invalid targetUuid." with the cause kept.
     */
    private static UUID uuid(String raw, String field) {
        try {
            return UUID.fromString(raw);
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Invalid " + field + ".", error);
        }
    }

    /**
     * BigDecimal accepts plain and exponent forms such as "12.50" or "1e3"; null or other text
     * gives "Invalid amount.".
     */
    private static BigDecimal amount(String raw) {
        try {
            return new BigDecimal(raw);
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Invalid amount.", error);
        }
    }

    private static String requiredReason(String reason) {
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("A reason is required.");
        }
        return reason.trim();
    }

    /**
     * Optimistic check for permission groups. Zero or less skips the check, and a group that
     * doesn't exist yet also passes, which lets an upsert create it. Example: expected 3 with
     * current revision 5 throws "CONFLICT:Group 'admin' changed from revision 3 to 5.".
     */
    private void assertGroupRevision(String group, long expected) {
        if (expected <= 0L) return;
        var current = permissions().group(group).orElse(null);
        if (current != null && current.revision() != expected) {
            throw new IllegalStateException("CONFLICT:Group '" + group
                    + "' changed from revision " + expected + " to " + current.revision() + ".");
        }
    }

    /**
     * The id is trimmed and lower-cased before matching, so " Admin " becomes "admin". The pattern
     * needs a letter or digit first and allows 1 to 64 characters in total, so "_staff" and a
     * 65-character id are rejected.
     */
    private static String groupId(String raw) {
        if (raw == null) throw new IllegalArgumentException("Group id is required.");
        String id = raw.trim().toLowerCase(Locale.ROOT);
        if (!id.matches("[a-z0-9][a-z0-9_-]{0,63}")) throw new IllegalArgumentException("Invalid group id.");
        return id;
    }

    /**
     * A null state becomes the text "null", which isn't a constant, so it gets the same
     * ALLOW/DENY/NOT_SET message as any other unknown value.
     */
    private static PermissionState permissionState(String raw) {
        try { return PermissionState.valueOf(String.valueOf(raw).trim().toUpperCase(Locale.ROOT)); }
        catch (RuntimeException e) { throw new IllegalArgumentException("Permission state must be ALLOW, DENY or NOT_SET."); }
    }

    /**
     * Blank means no expiry. Otherwise the value must be epoch milliseconds strictly after the
     * current time; a past or current timestamp is rejected like unparsable text.
     */
    private static Long expires(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            long v = Long.parseLong(raw);
            if (v <= System.currentTimeMillis()) throw new NumberFormatException();
            return v;
        } catch (NumberFormatException e) { throw new IllegalArgumentException("Invalid expiry timestamp."); }
    }

    /**
     * Range bounds are inclusive: with -100000..100000, "100000" is accepted and "100001" or null
     * is rejected as "Invalid weight.".
     */
    private static int integer(String raw, String field, int min, int max) {
        try {
            int v = Integer.parseInt(raw);
            if (v < min || v > max) throw new NumberFormatException();
            return v;
        } catch (RuntimeException e) { throw new IllegalArgumentException("Invalid " + field + "."); }
    }

    /**
     * Null becomes empty, and text longer than max after trimming is cut to exactly max characters
     * instead of being rejected.
     */
    private static String trim(String raw, int max) {
        String v = raw == null ? "" : raw.trim();
        return v.length() <= max ? v : v.substring(0, max);
    }

    /**
     * Walks to the deepest cause so wrappers such as CompletionException don't hide the real
     * message. If that cause has no message, its simple class name is sent instead, for example
     * "NullPointerException".
     */
    private static String rootMessage(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) current = current.getCause();
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }
}
