/*
 * Answers webpanel read requests by building JSON strings by hand from player, moderation, report,
 * ticket, permission, config, backup, server-file and console data. pollOnce starts a drain. In
 * it, processNext fetches one request from WebPanelClient, executeOnMain picks a thread for it,
 * and execute dispatches on the request type. The result, or the deepest error message, is
 * acknowledged before the next request is fetched. Types starting with CONFIG_, BACKUP_ or FILE_,
 * and CONSOLE_TAIL, run off the server thread; every other type starts on the Bukkit main thread.
 * The polling flag keeps at most one drain running per instance.
 */
package vrx.nexcore.webpanel;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigView;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.CooldownDto;
import vrx.nexcore.database.dto.DailyRewardStateDto;
import vrx.nexcore.database.dto.EconomyTransactionDto;
import vrx.nexcore.database.dto.HomeDto;
import vrx.nexcore.database.dto.JailStateDto;
import vrx.nexcore.database.dto.KitClaimDto;
import vrx.nexcore.database.dto.KitDto;
import vrx.nexcore.database.dto.PlayerDto;
import vrx.nexcore.database.dto.PlayerProfileDto;
import vrx.nexcore.database.dto.PlaytimeRewardProgressDto;
import vrx.nexcore.database.dto.ProfilePrivacyDto;
import vrx.nexcore.database.dto.PunishmentDto;
import vrx.nexcore.database.dto.ReportDto;
import vrx.nexcore.database.dto.StaffNoteDto;
import vrx.nexcore.database.dto.TicketDto;
import vrx.nexcore.database.dto.TicketMessageDto;
import vrx.nexcore.database.dto.WarningDto;
import vrx.nexcore.database.repository.BankRepository;
import vrx.nexcore.database.repository.ReportRepository;
import vrx.nexcore.database.repository.SupportCaseRepository;
import vrx.nexcore.main;
import vrx.nexcore.module.adminpanel.ManagedPlayerSnapshot;
import vrx.nexcore.module.adminpanel.PlayerManagementService;
import vrx.nexcore.module.banking.BankingService;
import vrx.nexcore.module.dailyrewards.DailyRewardsSettings;
import vrx.nexcore.module.moderation.ModerationPanelService;
import vrx.nexcore.module.moderation.PunishmentService;
import vrx.nexcore.module.permissions.PermissionModels;
import vrx.nexcore.module.permissions.PermissionService;
import vrx.nexcore.module.playtimerewards.PlaytimeRewardDefinition;
import vrx.nexcore.module.playtimerewards.PlaytimeRewardsSettings;
import vrx.nexcore.module.reports.ReportsPanelService;
import vrx.nexcore.module.tickets.TicketsPanelService;
import vrx.nexcore.service.cooldown.CooldownService;
import vrx.nexcore.webpanel.console.ConsoleCommandService;
import vrx.nexcore.webpanel.console.ConsoleEntry;
import vrx.nexcore.webpanel.console.ConsoleLogBuffer;
import vrx.nexcore.webpanel.console.ConsoleService;
import vrx.nexcore.webpanel.files.ServerFileService;

/**
 * Each request's data lives only in local futures and builders, so the only mutable fields shared
 * between calls are the polling flag and the warning timestamp.
 */
public final class WebPanelReadProcessor {
    private final main plugin;
    private final WebPanelClient client;
    private final PlayerManagementService players;
    private final ServerFileService serverFiles;
    private final ConsoleService console;
    private final ConsoleCommandService consoleCommands;
    /**
     * Set while a drain chain is in flight. compareAndSet in pollOnce makes a second call return
     * at once instead of starting a parallel drain. The flag is cleared only when the whole chain
     * completes, whether it succeeds or fails.
     */
    private final AtomicBoolean polling = new AtomicBoolean();
    /**
     * Epoch millis of the last logged poll failure. Because it starts at 0, the first failure
     * always logs, and later failures log at most once per 30000 ms. It is volatile because the
     * completion callback may run on whichever thread finishes the chain.
     */
    private volatile long lastPollWarningAt;

    public WebPanelReadProcessor(main plugin, WebPanelClient client, ServerFileService serverFiles, ConsoleService console, ConsoleCommandService consoleCommands) {
        this.plugin = plugin;
        this.client = client;
        // Built once from whatever getDatabaseManager returns at construction, then reused for
        // every PLAYER_DETAIL request.
        this.players = new PlayerManagementService(plugin.getDatabaseManager());
        // These three collaborators are checked up front, so a missing one fails at construction
        // instead of on the first FILE_ or CONSOLE_ request; plugin and client are not checked.
        this.serverFiles = Objects.requireNonNull(serverFiles, "serverFiles");
        this.console = Objects.requireNonNull(console, "console");
        this.consoleCommands = Objects.requireNonNull(consoleCommands, "consoleCommands");
    }

    /**
     * Starts a drain only when none is running. A call made during a running drain does nothing,
     * so this instance never processes two requests at the same time.
     */
    public void pollOnce() {
        if (!polling.compareAndSet(false, true)) return;
        // This callback sees failures of fetching or acknowledging only. A failure inside a single
        // request has already been reported through ackReadRequest by processNext and does not
        // reach here.
        processNext().whenComplete((ignored, error) -> {
            polling.set(false);
            if (error != null) {
                long now = System.currentTimeMillis();
                // Throttle example: after a warning at 100000, a failure at 120000 stays silent
                // (20000 < 30000), and one at 130000 logs again.
                if (now - lastPollWarningAt >= 30000L) {
                    lastPollWarningAt = now;
                    plugin.getLogger().log(Level.WARNING, "Webpanel read polling failed. Browser data such as Players, Configurations or Permissions may not update.", error);
                }
            }
        });
    }

    /**
     * Drains requests one after another. Each finished acknowledgement triggers another
     * nextReadRequest, and the chain ends when no request is returned.
     */
    private CompletableFuture<Void> processNext() {
        return client.nextReadRequest().thenCompose(request -> {
            // No pending request ends the chain with a completed future, which lets pollOnce clear
            // the flag.
            if (request == null) return CompletableFuture.completedFuture(null);
            return executeOnMain(request)
                    .handle((json, error) -> {
                        if (error != null) return client.ackReadRequest(request.id(), false, "", rootMessage(error));
                        return client.ackReadRequest(request.id(), true, json, "");
                    })
                    .thenCompose(f -> f)
                    .thenCompose(ignored -> processNext());
        });
    }

    /**
     * Picks the thread a request runs on. File, config, backup and console-tail work goes to
     * CompletableFuture's default async executor and blocks there on join. Every other type,
     * including CONSOLE_SUGGEST, starts on the Bukkit main thread. There its synchronous parts
     * run, such as Bukkit.getOnlinePlayers and service lookups.
     */
    private CompletableFuture<String> executeOnMain(WebPanelReadRequest request) {
        // join rethrows a failure wrapped in CompletionException; rootMessage later unwraps it
        // back to the original message.
        if (request.type().startsWith("CONFIG_") || request.type().startsWith("BACKUP_") || request.type().startsWith("FILE_") || request.type().equals("CONSOLE_TAIL")) return CompletableFuture.supplyAsync(() -> execute(request).join());
        // This bridging future is completed from execute's own future. It is completed
        // exceptionally when execute throws before returning one, for example when uuid() rejects
        // a malformed target or permissionService() finds the module disabled.
        CompletableFuture<String> result = new CompletableFuture<>();
        Runnable start = () -> {
            try { execute(request).whenComplete((value, error) -> { if (error != null) result.completeExceptionally(error); else result.complete(value); }); }
            catch (Throwable error) { result.completeExceptionally(error); }
        };
        // Runs inline when already on the main thread, which avoids waiting for the next tick;
        // otherwise the work is scheduled with runTask.
        if (Bukkit.isPrimaryThread()) start.run();
        else Bukkit.getScheduler().runTask(plugin, start);
        return result;
    }

    /**
     * Maps the request type to its handler, reading only the request fields that type uses. An
     * unknown type yields a failed future, and its message is sent back through the
     * acknowledgement.
     */
    private CompletableFuture<String> execute(WebPanelReadRequest request) {
        return switch (request.type()) {
            case "PLAYER_SEARCH" -> search(request.query());
            // uuid() and id() throw IllegalArgumentException synchronously for malformed input;
            // the caller in executeOnMain turns that into a failed result.
            case "PLAYER_DETAIL" -> detail(uuid(request.targetUuid()));
            case "REPORT_LIST" -> reportList(request.targetUuid());
            case "REPORT_DETAIL" -> reportDetail(id(request.entityId()));
            case "TICKET_LIST" -> ticketList(request.targetUuid());
            case "TICKET_DETAIL" -> ticketDetail(id(request.entityId()));
            case "PERMISSION_GROUP_LIST" -> permissionGroupList();
            case "PERMISSION_SUMMARY" -> permissionSummary();
            case "PERMISSION_GROUP_DETAIL" -> permissionGroupDetail(request.groupId());
            case "PERMISSION_USER_DETAIL" -> permissionUserDetail(uuid(request.targetUuid()));
            case "PERMISSION_DISCOVERY" -> permissionDiscovery(request.query());
            case "PERMISSION_EFFECTIVE" -> permissionEffective(uuid(request.targetUuid()), request.permission(), request.contexts());
            // The config, backup, file and console handlers are synchronous and are wrapped in
            // completed futures. Any exception they throw escapes execute and fails the
            // surrounding task.
            case "CONFIG_LIST" -> CompletableFuture.completedFuture(configList());
            case "CONFIG_DETAIL" -> CompletableFuture.completedFuture(configDetail(request.configFile()));
            case "CONFIG_HISTORY" -> CompletableFuture.completedFuture(configHistory(request.configFile()));
            case "CONFIG_REVISION" -> CompletableFuture.completedFuture(configRevision(request.configFile(), request.revisionId()));
            case "CONFIG_VALIDATE" -> CompletableFuture.completedFuture(configValidate(request.configFile(), request.content()));
            case "BACKUP_LIST" -> CompletableFuture.completedFuture(backupList());
            case "BACKUP_DETAIL" -> CompletableFuture.completedFuture(backupDetail(request.entityId()));
            case "BACKUP_CONTENT" -> CompletableFuture.completedFuture(backupContent(request.entityId(), request.query()));
            case "FILE_LIST" -> CompletableFuture.completedFuture(serverFileList(request.entityId()));
            case "FILE_SEARCH" -> CompletableFuture.completedFuture(serverFileSearch(request.entityId(), request.query()));
            case "FILE_DETAIL" -> CompletableFuture.completedFuture(serverFileDetail(request.entityId()));
            case "FILE_DOWNLOAD" -> CompletableFuture.completedFuture(serverFileDownload(request.entityId()));
            case "CONSOLE_TAIL" -> CompletableFuture.completedFuture(consoleTail(request.entityId()));
            case "CONSOLE_SUGGEST" -> CompletableFuture.completedFuture(consoleSuggestions(request.query()));
            default -> CompletableFuture.failedFuture(new IllegalArgumentException("Unsupported webpanel read request: " + request.type()));
        };
    }

    /**
     * Returns console entries after a cursor given as text. Null, blank or unparseable input gives
     * cursor 0, and negative values are clamped. So "-7" becomes 0, while "1200" passes 1200 to
     * console.tail together with 350.
     */
    private String consoleTail(String rawAfter) {
        long after = 0L;
        try { after = Math.max(0L, Long.parseLong(rawAfter == null || rawAfter.isBlank() ? "0" : rawAfter)); } catch (NumberFormatException ignored) {}
        // latestSequence, reset and entries all come from this one snapshot, while bufferSize
        // comes from a separate console.size() call.
        ConsoleLogBuffer.Snapshot snapshot = console.tail(after, 350);
        StringBuilder out = new StringBuilder("{")
                .append("\"latestSequence\":").append(snapshot.latestSequence()).append(',')
                .append("\"reset\":").append(snapshot.reset()).append(',')
                .append("\"bufferSize\":").append(console.size()).append(',')
                .append("\"criticalCommands\":").append(stringArray(new ArrayList<>(consoleCommands.policy().criticalCommands()))).append(',')
                .append("\"blockedCommands\":").append(stringArray(new ArrayList<>(consoleCommands.policy().blockedCommands()))).append(',')
                .append("\"entries\":[");
        boolean first = true;
        // Comma-before-item pattern, used throughout this class: the first element gets no leading
        // comma, and an empty snapshot yields an empty entries array.
        for (ConsoleEntry entry : snapshot.entries()) {
            if (!first) out.append(',');
            first = false;
            out.append('{')
                    .append("\"sequence\":").append(entry.sequence()).append(',')
                    .append("\"timestamp\":").append(entry.timestamp()).append(',')
                    .append("\"level\":").append(WebPanelJson.quote(entry.level().name())).append(',')
                    .append("\"category\":").append(WebPanelJson.quote(entry.category())).append(',')
                    .append("\"logger\":").append(WebPanelJson.quote(entry.logger())).append(',')
                    .append("\"message\":").append(WebPanelJson.quote(entry.message())).append(',')
                    .append("\"stackFrames\":").append(entry.stackFrames()).append(',')
                    .append("\"stackTrace\":").append(WebPanelJson.quote(entry.stackTrace()))
                    .append('}');
        }
        return out.append("]}").toString();
    }

    /**
     * Returns completions for partial console input. This type is not in the off-thread list in
     * executeOnMain, so it runs on the main thread.
     */
    private String consoleSuggestions(String input) {
        return "{\"suggestions\":" + stringArray(consoleCommands.suggestions(input)) + "}";
    }

    /**
     * Constructs a fresh ConfigPanelService on every call, so configDetail reads and validates
     * through two separate instances.
     */
    private ConfigPanelService configPanel() { return new ConfigPanelService(plugin); }

    /**
     * Lists config files with path, name, category, size, modification time and configVersion, in
     * the order files() returns them.
     */
    private String configList() {
        StringBuilder out = new StringBuilder("{\"files\":[");
        boolean first = true;
        for (ConfigPanelService.FileInfo f : configPanel().files()) {
            if (!first) out.append(','); first = false;
            out.append('{').append("\"path\":").append(WebPanelJson.quote(f.path())).append(',')
                    .append("\"name\":").append(WebPanelJson.quote(f.name())).append(',')
                    .append("\"category\":").append(WebPanelJson.quote(f.category())).append(',')
                    .append("\"size\":").append(f.size()).append(',')
                    .append("\"modifiedAt\":").append(f.modifiedAt()).append(',')
                    .append("\"configVersion\":").append(f.configVersion()).append('}');
        }
        return out.append("]}").toString();
    }

    /**
     * Reads the current file and validates that same content, so the response shows whether the
     * stored text passes validation.
     */
    private String configDetail(String file) {
        ConfigPanelService.FileSnapshot f = configPanel().read(file);
        ConfigPanelService.ValidationResult v = configPanel().validate(file, f.content());
        return "{\"file\":" + WebPanelJson.quote(f.path()) + ",\"name\":" + WebPanelJson.quote(f.name())
                + ",\"content\":" + WebPanelJson.quote(f.content()) + ",\"modifiedAt\":" + f.modifiedAt()
                + ",\"configVersion\":" + f.configVersion() + ",\"valid\":" + v.valid() + ",\"errors\":" + stringArray(v.errors()) + "}";
    }

    /**
     * Writes one object per revision in the order history returns them. The id, actor name, reason
     * and kind are passed through as quoted strings.
     */
    private String configHistory(String file) {
        StringBuilder out = new StringBuilder("{\"revisions\":[");
        boolean first = true;
        for (ConfigPanelService.RevisionInfo r : configPanel().history(file)) {
            if (!first) out.append(','); first = false;
            out.append("{\"id\":").append(WebPanelJson.quote(r.id())).append(",\"createdAt\":").append(r.createdAt())
                    .append(",\"size\":").append(r.size()).append(",\"actorName\":").append(WebPanelJson.quote(r.actorName()))
                    .append(",\"reason\":").append(WebPanelJson.quote(r.reason()))
                    .append(",\"kind\":").append(WebPanelJson.quote(r.kind())).append('}');
        }
        return out.append("]}").toString();
    }

    /**
     * Validates content supplied by the caller without reading the file, and answers with only the
     * valid flag and the error list.
     */
    private String configValidate(String file, String content) {
        ConfigPanelService.ValidationResult v = configPanel().validate(file, content);
        return "{\"valid\":" + v.valid() + ",\"errors\":" + stringArray(v.errors()) + "}";
    }

    /**
     * Returns the content of one stored revision; unlike configDetail it carries no configVersion
     * or validation fields.
     */
    private String configRevision(String file, String revision) {
        ConfigPanelService.FileSnapshot f = configPanel().revision(file, revision);
        return "{\"file\":" + WebPanelJson.quote(f.path()) + ",\"name\":" + WebPanelJson.quote(f.name())
                + ",\"content\":" + WebPanelJson.quote(f.content()) + ",\"modifiedAt\":" + f.modifiedAt() + "}";
    }

    /**
     * Encodes strings as a JSON array, quoting each element with WebPanelJson.quote. An empty list
     * gives [], and two values a and b give ["a","b"].
     */
    private static String stringArray(List<String> values) {
        StringBuilder out = new StringBuilder("[");
        boolean first = true;
        for (String v : values) {
            if (!first) out.append(',');
            first = false;
            out.append(WebPanelJson.quote(v));
        }
        return out.append(']').toString();
    }

    /**
     * Looks the service up in the Bukkit services manager on every call, so a registration added
     * or removed later is picked up. A missing registration throws, and that message becomes the
     * request's error text.
     */
    private PermissionService permissionService() {
        PermissionService s = Bukkit.getServicesManager().load(PermissionService.class);
        if (s == null) throw new IllegalStateException("Ranks & permissions module is disabled.");
        return s;
    }

    /**
     * Member counts come from one asynchronous call. Groups and parents are then read
     * synchronously inside thenApply, on whichever thread completes the counts.
     */
    private CompletableFuture<String> permissionGroupList() {
        PermissionService s = permissionService();
        return s.groupMemberCounts().thenApply(counts -> {
            StringBuilder out = new StringBuilder("{\"groups\":[");
            boolean first = true;
            for (PermissionModels.Group g : s.groups()) {
                if (!first) out.append(','); first = false;
                // groupJson ends with a closing brace, so its last character is cut off to append
                // memberCount and parents into the same object. A group missing from the counts
                // reports 0.
                String raw = groupJson(g); out.append(raw, 0, raw.length() - 1).append(",\"memberCount\":").append(counts.getOrDefault(g.id(), 0)).append(",\"parents\":[");
                boolean firstParent = true;
                for (String parent : s.parents(g.id())) { if (!firstParent) out.append(','); firstParent = false; out.append(WebPanelJson.quote(parent)); }
                out.append("]}");
            }
            return out.append("]}").toString();
        });
    }

    private CompletableFuture<String> permissionSummary() {
        return permissionService().stats().thenApply(x -> "{\"groups\":" + x.groupCount() + ",\"permissionNodes\":" + x.permissionNodeCount() + ",\"directAssignments\":" + x.directAssignmentCount() + ",\"temporaryAssignments\":" + x.temporaryAssignmentCount() + ",\"players\":" + x.playerCount() + "}");
    }

    /**
     * Group ids are matched after trimming and lowercasing, so " Admin " finds "admin", and a null
     * id becomes the text "null". The lookup runs before any asynchronous call, so an unknown
     * group fails synchronously with "Group not found.".
     */
    private CompletableFuture<String> permissionGroupDetail(String raw) {
        String id = String.valueOf(raw).trim().toLowerCase(Locale.ROOT);
        PermissionService s = permissionService();
        PermissionModels.Group group = s.groups().stream().filter(g -> g.id().equals(id)).findFirst().orElseThrow(() -> new IllegalArgumentException("Group not found."));
        return s.groupMembers(id).thenApply(members -> {
            StringBuilder out = new StringBuilder("{\"group\":").append(groupJson(group)).append(",\"parents\":[");
            boolean first = true; for (String p : s.parents(id)) { if (!first) out.append(','); first = false; out.append(WebPanelJson.quote(p)); }
            out.append("],\"nodes\":[");
            first = true; for (PermissionModels.Node n : s.groupNodes(id)) { if (!first) out.append(','); first = false; out.append(nodeJson(n)); }
            out.append("],\"members\":[");
            // expiresAt is written as JSON null when absent and as a bare number otherwise;
            // primary and inherited are written as booleans.
            first = true; for (PermissionModels.GroupMember m : members) { if (!first) out.append(','); first = false; out.append("{\"uuid\":").append(WebPanelJson.quote(m.uuid().toString())).append(",\"name\":").append(WebPanelJson.quote(m.name())).append(",\"sourceGroup\":").append(WebPanelJson.quote(m.sourceGroup())).append(",\"primary\":").append(m.primary()).append(",\"inherited\":").append(m.inherited()).append(",\"expiresAt\":").append(m.expiresAt() == null ? "null" : m.expiresAt()).append('}'); }
            return out.append("]}").toString();
        });
    }

    /**
     * Loads the permission snapshot first, then fetches direct nodes and group assignments in
     * parallel. resolvedGroups comes from the snapshot, while primaryGroup is read synchronously
     * as the JSON is built.
     */
    private CompletableFuture<String> permissionUserDetail(UUID uuid) {
        PermissionService s = permissionService();
        return s.load(uuid).thenCompose(snapshot -> {
            CompletableFuture<List<PermissionModels.Node>> nodes = s.userNodes(uuid);
            CompletableFuture<List<PermissionModels.UserGroup>> groups = s.userGroups(uuid);
            // allOf ensures both futures are done, so the join calls below return at once instead
            // of blocking.
            return CompletableFuture.allOf(nodes, groups).thenApply(v -> {
                StringBuilder out = new StringBuilder("{\"uuid\":").append(WebPanelJson.quote(uuid.toString())).append(",\"primaryGroup\":").append(WebPanelJson.quote(s.primaryGroup(uuid))).append(",\"groups\":[");
                boolean first = true; for (PermissionModels.UserGroup g : groups.join()) { if (!first) out.append(','); first = false; out.append("{\"id\":").append(g.id()).append(",\"groupId\":").append(WebPanelJson.quote(g.groupId())).append(",\"primary\":").append(g.primary()).append(",\"expiresAt\":").append(g.expiresAt() == null ? "null" : g.expiresAt()).append('}'); }
                out.append("],\"directNodes\":[");
                first = true; for (PermissionModels.Node n : nodes.join()) { if (!first) out.append(','); first = false; out.append(nodeJson(n)); }
                out.append("],\"resolvedGroups\":[");
                first = true; for (PermissionModels.Group g : snapshot.resolvedGroups()) { if (!first) out.append(','); first = false; out.append(groupJson(g)); }
                return out.append("]}").toString();
            });
        });
    }

    /**
     * Filters discovered permissions by a case-insensitive substring of the node or the plugin
     * name; a blank or null query matches everything.
     */
    private CompletableFuture<String> permissionDiscovery(String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder("{\"permissions\":[");
        boolean first = true; int count = 0;
        for (PermissionModels.DiscoveredPermission p : permissionService().discover()) {
            if (!q.isBlank() && !p.node().toLowerCase(Locale.ROOT).contains(q) && !p.plugin().toLowerCase(Locale.ROOT).contains(q)) continue;
            // count is increased for each match before the check. Matches 1 through 500 are
            // written, the 501st ends the loop, and at most 500 entries are returned.
            if (count++ >= 500) break; if (!first) out.append(','); first = false;
            out.append("{\"plugin\":").append(WebPanelJson.quote(p.plugin())).append(",\"node\":").append(WebPanelJson.quote(p.node()))
                    .append(",\"description\":").append(WebPanelJson.quote(p.description())).append(",\"default\":").append(WebPanelJson.quote(p.defaultValue())).append(",\"children\":[");
            boolean firstChild = true; for (String c : p.children()) { if (!firstChild) out.append(','); firstChild = false; out.append(WebPanelJson.quote(c)); }
            out.append("]}");
        }
        // Discovery is synchronous, so the result is wrapped in an already completed future.
        return CompletableFuture.completedFuture(out.append("]}").toString());
    }

    /**
     * Loads the player's snapshot, then asks resolve for the decision on one permission under the
     * parsed contexts. The response lists the final state and every source the decision reports,
     * each with its depth, weight and priority.
     */
    private CompletableFuture<String> permissionEffective(UUID uuid, String permission, String contexts) {
        PermissionService s = permissionService();
        return s.load(uuid).thenApply(snapshot -> {
            Map<String, String> ctx = parseContexts(contexts);
            PermissionModels.Decision d = s.resolve(snapshot, permission, ctx);
            StringBuilder out = new StringBuilder("{\"permission\":").append(WebPanelJson.quote(permission)).append(",\"state\":").append(WebPanelJson.quote(d.state().name())).append(",\"sources\":[");
            boolean first = true;
            for (PermissionModels.Source source : d.sources()) {
                if (!first) out.append(','); first = false;
                out.append("{\"kind\":").append(WebPanelJson.quote(source.kind())).append(",\"owner\":").append(WebPanelJson.quote(source.owner())).append(",\"node\":").append(WebPanelJson.quote(source.permission())).append(",\"state\":").append(WebPanelJson.quote(source.state().name())).append(",\"contexts\":").append(WebPanelJson.quote(source.contexts())).append(",\"depth\":").append(source.depth()).append(",\"weight\":").append(source.weight()).append(",\"priority\":").append(source.priority()).append("}");
            }
            return out.append("]}").toString();
        });
    }

    /**
     * Serializes a group as one closed JSON object; callers that add fields rely on the final
     * character being the closing brace.
     */
    private static String groupJson(PermissionModels.Group g) { return new StringBuilder("{").append("\"id\":").append(WebPanelJson.quote(g.id())).append(",\"displayName\":").append(WebPanelJson.quote(g.displayName())).append(",\"description\":").append(WebPanelJson.quote(g.description())).append(",\"prefix\":").append(WebPanelJson.quote(g.prefix())).append(",\"suffix\":").append(WebPanelJson.quote(g.suffix())).append(",\"color\":").append(WebPanelJson.quote(g.color())).append(",\"weight\":").append(g.weight()).append(",\"priority\":").append(g.priority()).append(",\"defaultGroup\":").append(g.defaultGroup()).append(",\"revision\":").append(g.revision()).append('}').toString(); }
    /**
     * Serializes a permission node; expiresAt becomes JSON null when absent, and the state enum is
     * written by name.
     */
    private static String nodeJson(PermissionModels.Node n) { return new StringBuilder("{").append("\"id\":").append(n.id()).append(",\"permission\":").append(WebPanelJson.quote(n.permission())).append(",\"state\":").append(WebPanelJson.quote(n.state().name())).append(",\"contexts\":").append(WebPanelJson.quote(n.contexts())).append(",\"expiresAt\":").append(n.expiresAt() == null ? "null" : n.expiresAt()).append(",\"revision\":").append(n.revision()).append('}').toString(); }
    /**
     * Builds an ordered context map from the canonical form. The text is split on ';' into pairs
     * and each pair on its first '=' into key and value. For canonical text
     * "server=lobby;world=nether" the map is {server=lobby, world=nether}; null or blank input
     * gives an empty map.
     */
    private static Map<String, String> parseContexts(String raw) { Map<String, String> out = new LinkedHashMap<>(); if (raw == null || raw.isBlank()) return out; String canonical = PermissionService.canonicalContexts(raw); for (String p : canonical.split(";")) if (!p.isBlank()) { int i = p.indexOf('='); out.put(p.substring(0, i), p.substring(i + 1)); } return out; }

    /**
     * Online players match on the trimmed, lowercased query against their name or UUID text, and a
     * blank query keeps all of them. The database search receives the original query and 40.
     */
    private CompletableFuture<String> search(String query) {
        String normalizedQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // LinkedHashMap keeps online players in the order Bukkit returned them, which is the order
        // they are appended after the database rows.
        Map<UUID, String> onlinePlayers = new LinkedHashMap<>();
        Bukkit.getOnlinePlayers().forEach(player -> {
            if (normalizedQuery.isBlank() || player.getName().toLowerCase(Locale.ROOT).contains(normalizedQuery) || player.getUniqueId().toString().toLowerCase(Locale.ROOT).contains(normalizedQuery)) {
                onlinePlayers.put(player.getUniqueId(), player.getName());
            }
        });

        // Either service may be absent; playerSearchJson then reports group "default" and banned
        // false.
        PermissionService permissionService = Bukkit.getServicesManager().load(PermissionService.class);
        PunishmentService punishmentService = Bukkit.getServicesManager().load(PunishmentService.class);

        // With no database manager, or one that is not connected, only matching online players are
        // returned.
        if (plugin.getDatabaseManager() == null || !plugin.getDatabaseManager().isConnected()) {
            return CompletableFuture.completedFuture(playerSearchJson(List.of(), onlinePlayers, permissionService, punishmentService));
        }

        return plugin.getDatabaseManager().players().search(query, 40)
                .thenApply(rows -> playerSearchJson(rows, onlinePlayers, permissionService, punishmentService));
    }

    /**
     * Writes database rows first, then online matches not already written. emitted records the row
     * UUIDs so that the online loop can skip them.
     */
    private String playerSearchJson(List<PlayerDto> rows, Map<UUID, String> onlinePlayers, PermissionService permissionService, PunishmentService punishmentService) {
        StringBuilder out = new StringBuilder("{\"players\":[");
        boolean first = true;
        Set<UUID> emitted = new HashSet<>();
        for (PlayerDto row : rows) {
            if (!first) out.append(',');
            first = false;
            emitted.add(row.uuid());
            boolean online = onlinePlayers.containsKey(row.uuid());
            String primaryGroup = permissionService == null ? "default" : permissionService.primaryGroup(row.uuid());
            String normalizedGroup = primaryGroup == null ? "default" : primaryGroup.toLowerCase(Locale.ROOT);
            // Staff is a substring test on the lowercased primary group. "headadmin" or
            // "support-team" count as staff, while "mod" or "helper" do not, and a null group is
            // treated as "default".
            boolean staff = normalizedGroup.contains("admin") || normalizedGroup.contains("owner") || normalizedGroup.contains("moderator") || normalizedGroup.contains("staff") || normalizedGroup.contains("support");
            boolean banned = punishmentService != null && punishmentService.activeBan(row.uuid()).isPresent();
            out.append('{')
                    .append("\"uuid\":").append(WebPanelJson.quote(row.uuid().toString())).append(',')
                    .append("\"name\":").append(WebPanelJson.quote(row.name())).append(',')
                    .append("\"online\":").append(online).append(',')
                    .append("\"primaryGroup\":").append(WebPanelJson.quote(primaryGroup)).append(',')
                    .append("\"staff\":").append(staff).append(',')
                    .append("\"banned\":").append(banned).append(',')
                    .append("\"firstSeen\":").append(row.firstSeen()).append(',')
                    .append("\"lastSeen\":").append(row.lastSeen())
                    .append('}');
        }
        // Online players without a stored row get firstSeen 0 and lastSeen set to the current
        // time.
        for (Map.Entry<UUID, String> entry : onlinePlayers.entrySet()) {
            if (emitted.contains(entry.getKey())) continue;
            if (!first) out.append(',');
            first = false;
            UUID uuid = entry.getKey();
            String primaryGroup = permissionService == null ? "default" : permissionService.primaryGroup(uuid);
            String normalizedGroup = primaryGroup == null ? "default" : primaryGroup.toLowerCase(Locale.ROOT);
            boolean staff = normalizedGroup.contains("admin") || normalizedGroup.contains("owner") || normalizedGroup.contains("moderator") || normalizedGroup.contains("staff") || normalizedGroup.contains("support");
            boolean banned = punishmentService != null && punishmentService.activeBan(uuid).isPresent();
            out.append('{')
                    .append("\"uuid\":").append(WebPanelJson.quote(uuid.toString())).append(',')
                    .append("\"name\":").append(WebPanelJson.quote(entry.getValue())).append(',')
                    .append("\"online\":true,")
                    .append("\"primaryGroup\":").append(WebPanelJson.quote(primaryGroup)).append(',')
                    .append("\"staff\":").append(staff).append(',')
                    .append("\"banned\":").append(banned).append(',')
                    .append("\"firstSeen\":0,")
                    .append("\"lastSeen\":").append(System.currentTimeMillis())
                    .append('}');
        }
        return out.append("]}").toString();
    }

    /**
     * Starts every lookup at once, then builds the JSON after allOf. The service checks and the
     * frozen, jailed, jail-state and jail-name reads happen synchronously when the request starts.
     * A failure of any future fails the whole request.
     */
    private CompletableFuture<String> detail(UUID uuid) {
        CompletableFuture<Optional<ManagedPlayerSnapshot>> base = players.load(uuid);
        CompletableFuture<List<EconomyTransactionDto>> economy = plugin.getDatabaseManager().economy().history(uuid, 30);
        BankingService banking = Bukkit.getServicesManager().load(BankingService.class);
        CompletableFuture<List<BankRepository.HistoryEntry>> bank = banking == null ? CompletableFuture.completedFuture(List.of()) : banking.history(uuid);
        PunishmentService moderation = Bukkit.getServicesManager().load(PunishmentService.class);
        CompletableFuture<List<PunishmentDto>> punishments = moderation == null ? CompletableFuture.completedFuture(List.of()) : moderation.history(uuid, 30);
        ModerationPanelService panelModeration = Bukkit.getServicesManager().load(ModerationPanelService.class);
        // These reads happen directly on the main thread rather than through futures, so they
        // reflect the moment the request was handled.
        boolean frozen = panelModeration != null && panelModeration.isFrozen(uuid);
        boolean jailed = panelModeration != null && panelModeration.isJailed(uuid);
        JailStateDto jailState = panelModeration == null ? null : panelModeration.jailState(uuid).orElse(null);
        List<String> jailNames = panelModeration == null ? List.of() : panelModeration.jailNames();
        CompletableFuture<List<WarningDto>> warnings = panelModeration == null ? CompletableFuture.completedFuture(List.of()) : panelModeration.warnings(uuid, 50);
        CompletableFuture<List<StaffNoteDto>> notes = panelModeration == null ? CompletableFuture.completedFuture(List.of()) : panelModeration.notes(uuid, 50);
        DatabaseManager db = plugin.getDatabaseManager();
        // Homes, kits, rewards, profile and privacy are queried straight from the database
        // manager; module flags are checked only later, in playerDataJson.
        CompletableFuture<List<HomeDto>> homes = db.homes().findByPlayer(uuid);
        CompletableFuture<List<KitDto>> kits = db.kits().findAll();
        CompletableFuture<List<KitClaimDto>> kitClaims = db.kits().claims(uuid);
        CompletableFuture<Optional<DailyRewardStateDto>> daily = db.dailyRewards().find(uuid);
        CompletableFuture<PlaytimeRewardProgressDto> playtimeRewards = db.playtimeRewards().progress(uuid);
        CompletableFuture<Map<String, Integer>> playtimeClaims = db.playtimeRewards().claimState(uuid);
        CompletableFuture<Optional<PlayerProfileDto>> profile = db.profiles().find(uuid);
        CompletableFuture<ProfilePrivacyDto> privacy = db.profiles().privacy(uuid, System.currentTimeMillis());
        CooldownService cooldownService = Bukkit.getServicesManager().load(CooldownService.class);
        CompletableFuture<List<CooldownDto>> cooldowns = cooldownService == null ? CompletableFuture.completedFuture(List.of()) : cooldownService.activePersistent(uuid);
        return CompletableFuture.allOf(base, economy, bank, punishments, warnings, notes, homes, kits, kitClaims, daily, playtimeRewards, playtimeClaims, profile, privacy, cooldowns).thenApply(ignored -> {
            // A missing base snapshot fails the request with "Player not found.", even though the
            // other lookups have already finished.
            ManagedPlayerSnapshot p = base.join().orElseThrow(() -> new IllegalArgumentException("Player not found."));
            String root = detailJson(p, economy.join(), bank.join(), punishments.join(), warnings.join(), notes.join(), frozen, jailed, jailState, jailNames);
            String playerData = playerDataJson(uuid, homes.join(), kits.join(), kitClaims.join(), daily.join().orElse(null), playtimeRewards.join(), playtimeClaims.join(), profile.join().orElse(null), privacy.join(), cooldowns.join());
            // detailJson ends with a closing brace, which is cut off so playerData can be appended
            // as another field of the same root object.
            return root.substring(0, root.length() - 1) + ",\"playerData\":" + playerData + "}";
        });
    }

    /**
     * Builds the playerData object from module flags, homes, kits with claim state, daily reward,
     * playtime milestones, profile and cooldowns. All remaining times use the single now taken at
     * the start, so they agree with each other.
     */
    private String playerDataJson(UUID uuid, List<HomeDto> homes, List<KitDto> kits, List<KitClaimDto> claims,
                                  DailyRewardStateDto daily, PlaytimeRewardProgressDto playtime,
                                  Map<String, Integer> playtimeClaims, PlayerProfileDto profile,
                                  ProfilePrivacyDto privacy, List<CooldownDto> cooldowns) {
        long now = System.currentTimeMillis();
        Map<String, KitClaimDto> claimByKit = new HashMap<>();
        // Indexes claims by kit name; if two claims share a name, the later one in the list wins.
        for (KitClaimDto c : claims) claimByKit.put(c.kitName(), c);
        StringBuilder out = new StringBuilder("{");

        // Each module flag is false when its key is missing.
        ConfigView modules = plugin.getConfigService().view(ConfigFile.MODULES);
        out.append("\"modules\":{")
                .append("\"homes\":").append(modules.getBoolean("modules.homes.enabled", false)).append(',')
                .append("\"kits\":").append(modules.getBoolean("modules.kits.enabled", false)).append(',')
                .append("\"dailyRewards\":").append(modules.getBoolean("modules.daily-rewards.enabled", false)).append(',')
                .append("\"playtimeRewards\":").append(modules.getBoolean("modules.playtime-rewards.enabled", false)).append(',')
                .append("\"cooldowns\":").append(modules.getBoolean("modules.cooldowns.enabled", false)).append(',')
                .append("\"nicknames\":").append(modules.getBoolean("modules.nicknames.enabled", false)).append(',')
                .append("\"profiles\":").append(modules.getBoolean("modules.profiles.enabled", false))
                .append("},");

        out.append("\"homes\":[");
        boolean first = true;
        for (HomeDto h : homes) {
            if (!first) out.append(','); first = false;
            out.append('{').append("\"name\":").append(WebPanelJson.quote(h.name())).append(',')
                    .append("\"world\":").append(WebPanelJson.quote(h.world())).append(',')
                    .append("\"x\":").append(h.x()).append(',').append("\"y\":").append(h.y()).append(',')
                    .append("\"z\":").append(h.z()).append(',').append("\"createdAt\":").append(h.createdAt())
                    .append('}');
        }

        out.append("],\"kits\":[");
        first = true;
        for (KitDto k : kits) {
            if (!first) out.append(','); first = false;
            KitClaimDto c = claimByKit.get(k.name());
            // Remaining cooldown is lastClaimedAt + cooldownMillis - now, clamped at 0. A claim at
            // 1000000 with cooldown 3600000 and now at 2000000 gives 2600000. An unclaimed kit
            // reports 0, lastClaimedAt null and claimCount 0.
            long remaining = c == null ? 0L : Math.max(0L, c.lastClaimedAt() + k.cooldownMillis() - now);
            out.append('{').append("\"name\":").append(WebPanelJson.quote(k.name())).append(',')
                    .append("\"cooldownMillis\":").append(k.cooldownMillis()).append(',')
                    .append("\"oneTime\":").append(k.oneTime()).append(',')
                    .append("\"firstJoin\":").append(k.firstJoin()).append(',')
                    .append("\"lastClaimedAt\":").append(c == null ? "null" : c.lastClaimedAt()).append(',')
                    .append("\"claimCount\":").append(c == null ? 0 : c.claimCount()).append(',')
                    .append("\"remainingMillis\":").append(remaining).append('}');
        }

        boolean dailyEnabled = modules.getBoolean("modules.daily-rewards.enabled", false);
        boolean playtimeEnabled = modules.getBoolean("modules.playtime-rewards.enabled", false);
        out.append("],\"dailyReward\":");
        // Written only when the module is enabled and a stored state exists; otherwise dailyReward
        // is null.
        if (dailyEnabled && daily != null) {
            DailyRewardsSettings settings = DailyRewardsSettings.load(plugin.getConfigService());
            // nextRewardDate is the day after the last claim, or today in the configured zone when
            // no claim is recorded.
            LocalDate next = daily.lastClaimDate() == null ? LocalDate.now(settings.zoneId()) : daily.lastClaimDate().plusDays(1L);
            // currentDay is streak + 1, kept between 1 and maxDay. With maxDay 7, streak 0 gives
            // 1, streak 3 gives 4 and streak 10 gives 7.
            out.append('{').append("\"streak\":").append(daily.streak()).append(',')
                    .append("\"currentDay\":").append(Math.min(settings.maxDay(), Math.max(1, daily.streak() + 1))).append(',')
                    .append("\"lastLoginDate\":").append(WebPanelJson.quote(daily.lastLoginDate() == null ? null : daily.lastLoginDate().toString())).append(',')
                    .append("\"lastClaimDate\":").append(WebPanelJson.quote(daily.lastClaimDate() == null ? null : daily.lastClaimDate().toString())).append(',')
                    .append("\"nextRewardDate\":").append(WebPanelJson.quote(next.toString())).append('}');
        } else {
            out.append("null");
        }

        // activeMillis is always written, but milestones stay empty when the playtime module is
        // disabled.
        out.append(",\"playtimeRewards\":{")
                .append("\"activeMillis\":").append(playtime.activeMillis()).append(",\"milestones\":[");
        first = true;
        if (playtimeEnabled) {
            PlaytimeRewardsSettings ps = PlaytimeRewardsSettings.load(plugin.getConfigService());
            for (Map.Entry<String, PlaytimeRewardDefinition> e : ps.milestones().entrySet()) {
                if (!first) out.append(','); first = false;
                // An id missing from claimState is treated as occurrence -1, the value the checks
                // below use for "never claimed".
                int occurrence = playtimeClaims.getOrDefault(e.getKey(), -1);
                long repeat = e.getValue().repeatEvery().toMillis();
                long required = e.getValue().requiredPlaytime().toMillis();
                // The next threshold is required plus max(0, occurrence + 1) times repeat, and
                // only when repeat is positive. With required 3600000 and repeat 1800000,
                // occurrence -1 gives 3600000, 0 gives 5400000 and 2 gives 9000000. A
                // non-repeating milestone stays at required.
                long nextRequired = required + (repeat > 0L ? Math.max(0, occurrence + 1) * repeat : 0L);
                // A milestone is available once activeMillis reaches nextRequired. A non-repeating
                // one also needs its occurrence to be still negative, so it never shows as
                // available after one claim.
                out.append('{').append("\"id\":").append(WebPanelJson.quote(e.getKey())).append(',')
                        .append("\"requiredMillis\":").append(required).append(',')
                        .append("\"nextRequiredMillis\":").append(nextRequired).append(',')
                        .append("\"claimedOccurrence\":").append(occurrence).append(',')
                        .append("\"available\":").append(playtime.activeMillis() >= nextRequired && (repeat > 0L || occurrence < 0)).append('}');
            }
        }
        out.append("]}");

        // A missing profile gives null customStatus and currentServer and afk false; the privacy
        // flags always come from the privacy lookup.
        out.append(",\"profile\":{")
                .append("\"customStatus\":").append(WebPanelJson.quote(profile == null ? null : profile.customStatus())).append(',')
                .append("\"currentServer\":").append(WebPanelJson.quote(profile == null ? null : profile.currentServer())).append(',')
                .append("\"afk\":").append(profile != null && profile.afk()).append(',')
                .append("\"balanceVisible\":").append(privacy.balanceVisible()).append(',')
                .append("\"playtimeVisible\":").append(privacy.playtimeVisible()).append(',')
                .append("\"homesVisible\":").append(privacy.homesVisible())
                .append('}');

        out.append(",\"cooldowns\":[");
        first = true;
        // Remaining time is expiresAt - now, clamped at 0, so an entry past its expiry shows 0.
        for (CooldownDto c : cooldowns) {
            if (!first) out.append(','); first = false;
            out.append('{').append("\"id\":").append(WebPanelJson.quote(c.cooldownId())).append(',')
                    .append("\"scopeKey\":").append(WebPanelJson.quote(c.scopeKey())).append(',')
                    .append("\"expiresAt\":").append(c.expiresAt()).append(',')
                    .append("\"remainingMillis\":").append(Math.max(0L, c.expiresAt() - now)).append('}');
        }
        return out.append("]}").toString();
    }

    /**
     * Builds the root detail object: the player snapshot, economy, bank, punishment, warning and
     * note histories, moderation state and the list of jail names. detail appends playerData after
     * stripping the final brace.
     */
    private String detailJson(
            ManagedPlayerSnapshot p,
            List<EconomyTransactionDto> economy,
            List<BankRepository.HistoryEntry> bank,
            List<PunishmentDto> punishments,
            List<WarningDto> warnings,
            List<StaffNoteDto> notes,
            boolean frozen,
            boolean jailed,
            JailStateDto jailState,
            List<String> jailNames
    ) {
        StringBuilder out = new StringBuilder("{");
        // Money values are written as quoted toPlainString text, which keeps every digit and
        // avoids exponent form. A value that toString prints as 1E+3 appears as "1000".
        out.append("\"player\":{")
                .append("\"uuid\":").append(WebPanelJson.quote(p.uuid().toString())).append(',')
                .append("\"name\":").append(WebPanelJson.quote(p.name())).append(',')
                .append("\"online\":").append(p.online()).append(',')
                .append("\"world\":").append(WebPanelJson.quote(p.world())).append(',')
                .append("\"ping\":").append(p.ping()).append(',')
                .append("\"firstSeen\":").append(p.firstSeen()).append(',')
                .append("\"lastSeen\":").append(p.lastSeen()).append(',')
                .append("\"playtimeMillis\":").append(p.playtimeMillis()).append(',')
                .append("\"walletBalance\":").append(WebPanelJson.quote(p.walletBalance().toPlainString())).append(',')
                .append("\"bankBalance\":").append(WebPanelJson.quote(p.bankBalance().toPlainString())).append(',')
                .append("\"homes\":").append(p.homes()).append(',')
                .append("\"warnings\":").append(p.warnings()).append(',')
                .append("\"nickname\":").append(WebPanelJson.quote(p.nickname())).append(',')
                .append("\"currentServer\":").append(WebPanelJson.quote(p.currentServer())).append(',')
                .append("\"afk\":").append(p.afk())
                .append("},");
        out.append("\"economyHistory\":[");
        boolean first = true;
        for (EconomyTransactionDto tx : economy) {
            if (!first) out.append(','); first = false;
            out.append('{')
                    .append("\"id\":").append(WebPanelJson.quote(tx.transactionId().toString())).append(',')
                    .append("\"type\":").append(WebPanelJson.quote(tx.type())).append(',')
                    .append("\"amount\":").append(WebPanelJson.quote(tx.amount().toPlainString())).append(',')
                    .append("\"tax\":").append(WebPanelJson.quote(tx.tax().toPlainString())).append(',')
                    .append("\"reason\":").append(WebPanelJson.quote(tx.reason())).append(',')
                    .append("\"senderUuid\":").append(WebPanelJson.quote(tx.senderUuid() == null ? null : tx.senderUuid().toString())).append(',')
                    .append("\"receiverUuid\":").append(WebPanelJson.quote(tx.receiverUuid() == null ? null : tx.receiverUuid().toString())).append(',')
                    .append("\"createdAt\":").append(tx.createdAt())
                    .append('}');
        }
        out.append("],\"bankHistory\":[");
        first = true;
        for (BankRepository.HistoryEntry tx : bank) {
            if (!first) out.append(','); first = false;
            out.append('{')
                    .append("\"type\":").append(WebPanelJson.quote(tx.type())).append(',')
                    .append("\"amount\":").append(WebPanelJson.quote(tx.amount().toPlainString())).append(',')
                    .append("\"balanceAfter\":").append(WebPanelJson.quote(tx.balanceAfter().toPlainString())).append(',')
                    .append("\"description\":").append(WebPanelJson.quote(tx.description())).append(',')
                    .append("\"createdAt\":").append(tx.createdAt())
                    .append('}');
        }
        out.append("],\"punishments\":[");
        first = true;
        for (PunishmentDto punishment : punishments) {
            if (!first) out.append(','); first = false;
            out.append('{')
                    .append("\"id\":").append(punishment.id()).append(',')
                    .append("\"type\":").append(WebPanelJson.quote(punishment.type())).append(',')
                    .append("\"reason\":").append(WebPanelJson.quote(punishment.reason())).append(',')
                    .append("\"staffUuid\":").append(WebPanelJson.quote(punishment.staffUuid() == null ? null : punishment.staffUuid().toString())).append(',')
                    .append("\"staffName\":").append(WebPanelJson.quote(punishment.staffName())).append(',')
                    .append("\"createdAt\":").append(punishment.createdAt()).append(',')
                    .append("\"expiresAt\":").append(punishment.expiresAt() == null ? "null" : punishment.expiresAt()).append(',')
                    .append("\"active\":").append(punishment.active())
                    .append('}');
        }
        out.append("],\"warningsHistory\":[");
        first = true;
        for (WarningDto warning : warnings) {
            if (!first) out.append(','); first = false;
            out.append('{')
                    .append("\"id\":").append(warning.id()).append(',')
                    .append("\"reason\":").append(WebPanelJson.quote(warning.reason())).append(',')
                    .append("\"authorUuid\":").append(WebPanelJson.quote(warning.authorUuid() == null ? null : warning.authorUuid().toString())).append(',')
                    .append("\"authorName\":").append(WebPanelJson.quote(warning.authorName())).append(',')
                    .append("\"createdAt\":").append(warning.createdAt()).append(',')
                    .append("\"active\":").append(warning.active())
                    .append('}');
        }
        out.append("],\"staffNotes\":[");
        first = true;
        for (StaffNoteDto note : notes) {
            if (!first) out.append(','); first = false;
            out.append('{')
                    .append("\"id\":").append(note.id()).append(',')
                    .append("\"authorUuid\":").append(WebPanelJson.quote(note.authorUuid() == null ? null : note.authorUuid().toString())).append(',')
                    .append("\"authorName\":").append(WebPanelJson.quote(note.authorName())).append(',')
                    .append("\"note\":").append(WebPanelJson.quote(note.note())).append(',')
                    .append("\"createdAt\":").append(note.createdAt())
                    .append('}');
        }
        // Jail details come from jailState. With no state, jailName, jailedAt and releaseAt are
        // all null, and releaseAt is also null when the state has no release time.
        out.append("],\"moderationState\":{")
                .append("\"frozen\":").append(frozen).append(',')
                .append("\"jailed\":").append(jailed).append(',')
                .append("\"jailName\":").append(WebPanelJson.quote(jailState == null ? null : jailState.jailName())).append(',')
                .append("\"jailedAt\":").append(jailState == null ? "null" : jailState.jailedAt()).append(',')
                .append("\"releaseAt\":").append(jailState == null || jailState.releaseAt() == null ? "null" : jailState.releaseAt())
                .append("},")
                .append("\"jailNames\":[");
        first = true;
        for (String jailName : jailNames) {
            if (!first) out.append(','); first = false;
            out.append(WebPanelJson.quote(jailName));
        }
        return out.append("]}").toString();
    }

    /**
     * Directory listing. Path and parent come from the snapshot, and the entries share the format
     * written by appendServerFileEntry.
     */
    private String serverFileList(String path) {
        ServerFileService.DirectorySnapshot snapshot = serverFiles.list(path);
        StringBuilder out = new StringBuilder("{"
                + "\"path\":").append(WebPanelJson.quote(snapshot.path())).append(',')
                .append("\"parent\":").append(WebPanelJson.quote(snapshot.parent())).append(',')
                .append("\"entries\":[");
        appendServerFileEntries(out, snapshot.entries());
        return out.append("]}").toString();
    }

    /**
     * Search results use the same entry format, with path and query echoed as the snapshot reports
     * them.
     */
    private String serverFileSearch(String path, String query) {
        ServerFileService.SearchSnapshot snapshot = serverFiles.search(path, query);
        StringBuilder out = new StringBuilder("{\"path\":")
                .append(WebPanelJson.quote(snapshot.path())).append(",\"query\":")
                .append(WebPanelJson.quote(snapshot.query())).append(",\"entries\":[");
        appendServerFileEntries(out, snapshot.entries());
        return out.append("]}").toString();
    }

    /**
     * The file's entry is written with the same fields as in listings. Content, the editable,
     * binary and downloadable flags, a message and a language follow.
     */
    private String serverFileDetail(String path) {
        ServerFileService.FileSnapshot snapshot = serverFiles.read(path);
        ServerFileService.Entry file = snapshot.file();
        StringBuilder out = new StringBuilder("{\"file\":");
        appendServerFileEntry(out, file);
        return out.append(",\"content\":").append(WebPanelJson.quote(snapshot.content()))
                .append(",\"editable\":").append(snapshot.editable())
                .append(",\"binary\":").append(snapshot.binary())
                .append(",\"downloadable\":").append(snapshot.downloadable())
                .append(",\"message\":").append(WebPanelJson.quote(snapshot.message()))
                .append(",\"language\":").append(WebPanelJson.quote(snapshot.language()))
                .append('}').toString();
    }

    /**
     * Returns the whole file in one response as base64 text, together with its path, name and
     * size.
     */
    private String serverFileDownload(String path) {
        ServerFileService.TransferSnapshot transfer = serverFiles.download(path);
        return "{\"path\":" + WebPanelJson.quote(transfer.path()) +
                ",\"name\":" + WebPanelJson.quote(transfer.name()) +
                ",\"size\":" + transfer.size() +
                ",\"base64\":" + WebPanelJson.quote(transfer.base64()) + "}";
    }

    /**
     * Writes entries comma-separated without brackets; the callers open and close the array.
     */
    private static void appendServerFileEntries(StringBuilder out, List<ServerFileService.Entry> entries) {
        boolean first = true;
        for (ServerFileService.Entry entry : entries) {
            if (!first) out.append(',');
            first = false;
            appendServerFileEntry(out, entry);
        }
    }

    /**
     * The record component protectedFile is exposed under the JSON key "protected".
     */
    private static void appendServerFileEntry(StringBuilder out, ServerFileService.Entry entry) {
        out.append('{')
                .append("\"path\":").append(WebPanelJson.quote(entry.path())).append(',')
                .append("\"name\":").append(WebPanelJson.quote(entry.name())).append(',')
                .append("\"directory\":").append(entry.directory()).append(',')
                .append("\"symlink\":").append(entry.symlink()).append(',')
                .append("\"size\":").append(entry.size()).append(',')
                .append("\"modifiedAt\":").append(entry.modifiedAt()).append(',')
                .append("\"binary\":").append(entry.binary()).append(',')
                .append("\"editable\":").append(entry.editable()).append(',')
                .append("\"downloadable\":").append(entry.downloadable()).append(',')
                .append("\"protected\":").append(entry.protectedFile()).append(',')
                .append("\"adminRequired\":").append(entry.adminRequired())
                .append('}');
    }

    /**
     * Each backup handler constructs its own BackupPanelService, so no instance is shared between
     * requests.
     */
    private String backupDetail(String path) {
        BackupPanelService.BackupDetail d = new BackupPanelService(plugin).detail(path);
        return "{\"path\":" + WebPanelJson.quote(d.path()) + ",\"type\":" + WebPanelJson.quote(d.type()) + ",\"size\":" + d.size() + ",\"modifiedAt\":" + d.modifiedAt() + ",\"name\":" + WebPanelJson.quote(d.name()) + ",\"components\":" + WebPanelJson.quote(d.components()) + ",\"nexcoreVersion\":" + WebPanelJson.quote(d.nexcoreVersion()) + ",\"createdBy\":" + WebPanelJson.quote(d.createdBy()) + ",\"verified\":" + d.verified() + "}";
    }

    /**
     * Reads the query as "offset:length". "4096:1024" gives offset 4096 and length 1024, while
     * "4096" keeps the default length of 196608. Null or unparseable text leaves offset 0, and if
     * only the length part fails, the parsed offset is kept.
     */
    private String backupContent(String path, String query) {
        long offset = 0L;
        int length = 196608;
        try { String[] p = String.valueOf(query).split(":", 2); offset = Long.parseLong(p[0]); if (p.length > 1) length = Integer.parseInt(p[1]); } catch (RuntimeException ignored) {}
        BackupPanelService.BackupChunk c = new BackupPanelService(plugin).chunk(path, offset, length);
        return "{\"name\":" + WebPanelJson.quote(c.name()) + ",\"size\":" + c.size() + ",\"offset\":" + c.offset() + ",\"length\":" + c.length() + ",\"base64\":" + WebPanelJson.quote(c.base64()) + "}";
    }

    /**
     * Writes one entry per backup, in list order, with path, type, size and modification time.
     */
    private String backupList() {
        List<BackupPanelService.BackupInfo> rows = new BackupPanelService(plugin).list();
        StringBuilder out = new StringBuilder("{\"backups\":[");
        boolean first = true;
        for (BackupPanelService.BackupInfo row : rows) {
            if (!first) out.append(','); first = false;
            out.append('{').append("\"path\":").append(WebPanelJson.quote(row.path())).append(',')
                    .append("\"type\":").append(WebPanelJson.quote(row.type())).append(',')
                    .append("\"size\":").append(row.size()).append(',')
                    .append("\"modifiedAt\":").append(row.modifiedAt()).append('}');
        }
        return out.append("]}").toString();
    }

    /**
     * A blank target lists every report; otherwise the history for that player is used, and a
     * malformed UUID throws before any lookup. Metadata for each row is fetched in parallel and
     * joined by index, so the output order follows the rows.
     */
    private CompletableFuture<String> reportList(String targetUuid) {
        ReportsPanelService service = Bukkit.getServicesManager().load(ReportsPanelService.class);
        if (service == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Reports module is disabled."));
        }
        CompletableFuture<List<ReportDto>> future = targetUuid == null || targetUuid.isBlank()
                ? service.all()
                : service.history(uuid(targetUuid));
        return future.thenCompose(rows -> {
            List<CompletableFuture<SupportCaseRepository.Meta>> metas = rows.stream()
                    .map(r -> service.meta(r.id(), reportWorkflowFallback(r))).toList();
            // allOf takes an array, so the list is converted with the raw CompletableFuture array
            // type.
            return CompletableFuture.allOf(metas.toArray(CompletableFuture[]::new)).thenApply(v -> {
                StringBuilder out = new StringBuilder("{\"reports\":[");
                boolean first = true;
                for (int i = 0; i < rows.size(); i++) {
                    if (!first) out.append(',');
                    first = false;
                    appendReport(out, rows.get(i), metas.get(i).join());
                }
                return out.append("]}").toString();
            });
        });
    }

    /**
     * The report, action links and notes start together. Metadata needs the report's status for
     * its fallback, so it starts only once the report is found.
     */
    private CompletableFuture<String> reportDetail(long reportId) {
        ReportsPanelService service = Bukkit.getServicesManager().load(ReportsPanelService.class);
        if (service == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Reports module is disabled."));
        }
        CompletableFuture<Optional<ReportDto>> report = service.find(reportId);
        CompletableFuture<List<ReportRepository.ActionLink>> links = service.links(reportId);
        CompletableFuture<List<SupportCaseRepository.Note>> notes = service.notes(reportId);
        return report.thenCompose(found -> {
            // A missing report fails here with "Report not found.", which becomes the acknowledged
            // error text.
            ReportDto r = found.orElseThrow(() -> new IllegalArgumentException("Report not found."));
            CompletableFuture<SupportCaseRepository.Meta> meta = service.meta(reportId, reportWorkflowFallback(r));
            return CompletableFuture.allOf(links, notes, meta).thenApply(v -> {
                StringBuilder out = new StringBuilder("{\"report\":");
                appendReport(out, r, meta.join());
                out.append(",\"actions\":[");
                boolean first = true;
                for (ReportRepository.ActionLink l : links.join()) {
                    if (!first) out.append(',');
                    first = false;
                    out.append('{').append("\"id\":").append(l.id()).append(',')
                            .append("\"action\":").append(WebPanelJson.quote(l.action())).append(',')
                            .append("\"punishmentId\":").append(l.punishmentId() == null ? "null" : l.punishmentId()).append(',')
                            .append("\"actorUuid\":").append(WebPanelJson.quote(l.actorUuid().toString())).append(',')
                            .append("\"actorName\":").append(WebPanelJson.quote(l.actorName())).append(',')
                            .append("\"createdAt\":").append(l.createdAt()).append('}');
                }
                out.append("],\"notes\":[");
                appendNotes(out, notes.join());
                return out.append("]}").toString();
            });
        });
    }

    /**
     * A blank target lists active tickets; otherwise that player's tickets are listed. Metadata
     * and messages for all rows are awaited in a single allOf.
     */
    private CompletableFuture<String> ticketList(String targetUuid) {
        TicketsPanelService service = Bukkit.getServicesManager().load(TicketsPanelService.class);
        if (service == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Tickets module is disabled."));
        }
        CompletableFuture<List<TicketDto>> future = targetUuid == null || targetUuid.isBlank()
                ? service.active()
                : service.forPlayer(uuid(targetUuid));
        return future.thenCompose(rows -> {
            List<CompletableFuture<SupportCaseRepository.Meta>> metas = rows.stream()
                    .map(t -> service.meta(t.id(), ticketWorkflowFallback(t))).toList();
            List<CompletableFuture<List<TicketMessageDto>>> messages = rows.stream()
                    .map(t -> service.messages(t.id())).toList();
            // Both lists are merged into one wildcard list, so a single allOf waits for every
            // metadata and message future.
            ArrayList<CompletableFuture<?>> all = new ArrayList<>();
            all.addAll(metas);
            all.addAll(messages);
            return CompletableFuture.allOf(all.toArray(CompletableFuture[]::new)).thenApply(v -> {
                StringBuilder out = new StringBuilder("{\"tickets\":[");
                boolean first = true;
                for (int i = 0; i < rows.size(); i++) {
                    if (!first) out.append(',');
                    first = false;
                    // The subject is the first message's text, or "Support request" for a ticket
                    // with no messages.
                    String subject = messages.get(i).join().isEmpty() ? "Support request" : messages.get(i).join().get(0).message();
                    appendTicket(out, rows.get(i), metas.get(i).join(), subject);
                }
                return out.append("]}").toString();
            });
        });
    }

    /**
     * The ticket, messages and notes start together. Metadata starts after the ticket is found
     * because its fallback depends on the status.
     */
    private CompletableFuture<String> ticketDetail(long ticketId) {
        TicketsPanelService service = Bukkit.getServicesManager().load(TicketsPanelService.class);
        if (service == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Tickets module is disabled."));
        }
        CompletableFuture<Optional<TicketDto>> ticket = service.find(ticketId);
        CompletableFuture<List<TicketMessageDto>> messages = service.messages(ticketId);
        CompletableFuture<List<SupportCaseRepository.Note>> notes = service.notes(ticketId);
        return ticket.thenCompose(found -> {
            TicketDto t = found.orElseThrow(() -> new IllegalArgumentException("Ticket not found."));
            CompletableFuture<SupportCaseRepository.Meta> meta = service.meta(ticketId, ticketWorkflowFallback(t));
            return CompletableFuture.allOf(messages, notes, meta).thenApply(v -> {
                StringBuilder out = new StringBuilder("{\"ticket\":");
                appendTicket(out, t, meta.join(), messages.join().isEmpty() ? "Support request" : messages.join().get(0).message());
                out.append(",\"messages\":[");
                boolean first = true;
                for (TicketMessageDto m : messages.join()) {
                    if (!first) out.append(',');
                    first = false;
                    out.append('{').append("\"id\":").append(m.id()).append(',')
                            .append("\"authorUuid\":").append(WebPanelJson.quote(m.authorUuid().toString())).append(',')
                            .append("\"authorName\":").append(WebPanelJson.quote(m.authorName())).append(',')
                            .append("\"staff\":").append(m.staff()).append(',')
                            .append("\"message\":").append(WebPanelJson.quote(m.message())).append(',')
                            .append("\"createdAt\":").append(m.createdAt()).append('}');
                }
                out.append("],\"notes\":[");
                appendNotes(out, notes.join());
                return out.append("]}").toString();
            });
        });
    }

    /**
     * Gives the status handed to meta as the fallback workflow value: OPEN stays OPEN, CLAIMED
     * maps to IN_PROGRESS and CLOSED maps to RESOLVED.
     */
    static String reportWorkflowFallback(ReportDto r) {
        return switch (r.status()) {
            case OPEN -> "OPEN";
            case CLAIMED -> "IN_PROGRESS";
            case CLOSED -> "RESOLVED";
        };
    }

    /**
     * Same mapping as for reports, except that CLOSED stays CLOSED.
     */
    static String ticketWorkflowFallback(TicketDto t) {
        return switch (t.status()) {
            case OPEN -> "OPEN";
            case CLAIMED -> "IN_PROGRESS";
            case CLOSED -> "CLOSED";
        };
    }

    /**
     * Begins with a comma because it continues an object that appendReport or appendTicket has
     * opened and not yet closed.
     */
    private static void appendSupportMeta(StringBuilder out, SupportCaseRepository.Meta m) {
        out.append(',')
                .append("\"priority\":").append(WebPanelJson.quote(m.priority())).append(',')
                .append("\"workflowStatus\":").append(WebPanelJson.quote(m.workflowStatus())).append(',')
                .append("\"category\":").append(WebPanelJson.quote(m.category())).append(',')
                .append("\"resolution\":").append(WebPanelJson.quote(m.resolution())).append(',')
                .append("\"resolutionNote\":").append(WebPanelJson.quote(m.resolutionNote())).append(',')
                .append("\"notifyReporter\":").append(m.notifyReporter());
    }

    /**
     * Writes notes comma-separated without brackets; the caller supplies the brackets.
     */
    private static void appendNotes(StringBuilder out, List<SupportCaseRepository.Note> notes) {
        boolean first = true;
        for (SupportCaseRepository.Note n : notes) {
            if (!first) out.append(',');
            first = false;
            out.append('{').append("\"id\":").append(n.id()).append(',')
                    .append("\"actorUuid\":").append(WebPanelJson.quote(n.actorUuid().toString())).append(',')
                    .append("\"actorName\":").append(WebPanelJson.quote(n.actorName())).append(',')
                    .append("\"note\":").append(WebPanelJson.quote(n.note())).append(',')
                    .append("\"createdAt\":").append(n.createdAt()).append('}');
        }
    }

    /**
     * Writes the report fields, then the support metadata, then the closing brace; claimedAt and
     * closedAt are null when unset.
     */
    private static void appendReport(StringBuilder out, ReportDto r, SupportCaseRepository.Meta meta) {
        out.append('{')
                .append("\"id\":").append(r.id()).append(',')
                .append("\"reporterUuid\":").append(WebPanelJson.quote(r.reporterUuid().toString())).append(',')
                .append("\"reporterName\":").append(WebPanelJson.quote(r.reporterName())).append(',')
                .append("\"targetUuid\":").append(WebPanelJson.quote(r.targetUuid().toString())).append(',')
                .append("\"targetName\":").append(WebPanelJson.quote(r.targetName())).append(',')
                .append("\"reason\":").append(WebPanelJson.quote(r.reason())).append(',')
                .append("\"status\":").append(WebPanelJson.quote(r.status().name())).append(',')
                .append("\"assignedStaffUuid\":").append(WebPanelJson.quote(r.assignedStaffUuid() == null ? null : r.assignedStaffUuid().toString())).append(',')
                .append("\"assignedStaffName\":").append(WebPanelJson.quote(r.assignedStaffName())).append(',')
                .append("\"createdAt\":").append(r.createdAt()).append(',')
                .append("\"claimedAt\":").append(r.claimedAt() == null ? "null" : r.claimedAt()).append(',')
                .append("\"closedAt\":").append(r.closedAt() == null ? "null" : r.closedAt());
        appendSupportMeta(out, meta);
        out.append('}');
    }

    /**
     * Same layout as appendReport, with the given subject inserted; closedAt is null when unset.
     */
    private static void appendTicket(StringBuilder out, TicketDto t, SupportCaseRepository.Meta meta, String subject) {
        out.append('{')
                .append("\"id\":").append(t.id()).append(',')
                .append("\"playerUuid\":").append(WebPanelJson.quote(t.playerUuid().toString())).append(',')
                .append("\"playerName\":").append(WebPanelJson.quote(t.playerName())).append(',')
                .append("\"subject\":").append(WebPanelJson.quote(subject)).append(',')
                .append("\"status\":").append(WebPanelJson.quote(t.status().name())).append(',')
                .append("\"assignedStaffUuid\":").append(WebPanelJson.quote(t.assignedStaffUuid() == null ? null : t.assignedStaffUuid().toString())).append(',')
                .append("\"assignedStaffName\":").append(WebPanelJson.quote(t.assignedStaffName())).append(',')
                .append("\"createdAt\":").append(t.createdAt()).append(',')
                .append("\"updatedAt\":").append(t.updatedAt()).append(',')
                .append("\"closedAt\":").append(t.closedAt() == null ? "null" : t.closedAt());
        appendSupportMeta(out, meta);
        out.append('}');
    }

    /**
     * Accepts only positive longs. "42" gives 42, while "0", "-3", "abc" and null all become
     * "Invalid entity ID.".
     */
    private static long id(String raw) {
        try {
            long v = Long.parseLong(raw);
            if (v <= 0) throw new NumberFormatException();
            return v;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid entity ID.");
        }
    }

    /**
     * Any parse failure, including null or text like "abc", becomes "Invalid player UUID.".
     */
    private static UUID uuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid player UUID.");
        }
    }

    /**
     * Follows getCause down to the deepest throwable, so wrappers such as CompletionException do
     * not hide the real message. A CompletionException around IllegalArgumentException("Player not
     * found.") yields "Player not found.", and a root with no message yields its simple class
     * name, such as "NullPointerException".
     */
    private static String rootMessage(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null) root = root.getCause();
        return root.getMessage() == null ? root.getClass().getSimpleName() : root.getMessage();
    }
}
