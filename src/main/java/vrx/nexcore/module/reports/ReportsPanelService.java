/*
 * Gives a reports panel asynchronous access to stored reports and to support-case records filed
 * under the "REPORT" kind. Each method makes one call to a repository from the database manager
 * and returns that call's future. The current settings supply the list limits, and reload swaps
 * them. Calls that change data pass the current wall-clock time in milliseconds as their
 * timestamp.
 */
package vrx.nexcore.module.reports;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.ReportDto;
import vrx.nexcore.database.repository.ReportRepository;
import vrx.nexcore.database.repository.SupportCaseRepository;

public final class ReportsPanelService {
    private final DatabaseManager database;
    /**
     * Volatile so that a reload on one thread is seen by list calls on another; each list call
     * reads the settings when it is made, so queries already started keep their old limit.
     */
    private volatile ReportsSettings settings;

    public ReportsPanelService(DatabaseManager database, ReportsSettings settings) {
        this.database = database;
        this.settings = settings;
    }

    public void reload(ReportsSettings settings) {
        this.settings = settings;
    }

    public CompletableFuture<List<ReportDto>> active() {
        return database.reports().listActive(settings.guiLimit());
    }

    public CompletableFuture<List<ReportDto>> all() {
        // Uses the larger of the two limits, so the full list is never capped below the history
        // size; for example guiLimit 45 and historyLimit 100 give listAll(100).
        return database.reports().listAll(Math.max(settings.guiLimit(), settings.historyLimit()));
    }

    public CompletableFuture<List<ReportDto>> history(UUID target) {
        return database.reports().history(target, settings.historyLimit());
    }

    public CompletableFuture<Optional<ReportDto>> find(long id) {
        return database.reports().find(id);
    }

    public CompletableFuture<Boolean> claim(long id, UUID staff, String staffName) {
        // The timestamp is taken when this method runs, not when the database executes the claim;
        // the future yields only the result's claimed() flag.
        return database.reports().claim(id, staff, staffName, System.currentTimeMillis())
                .thenApply(v -> v.claimed());
    }

    public CompletableFuture<Boolean> close(long id, UUID staff) {
        // The future yields true only when the repository result reports closed().
        return database.reports().close(id, staff, true, System.currentTimeMillis())
                .thenApply(v -> v.closed());
    }

    public CompletableFuture<Boolean> assign(long id, UUID staff, String staffName) {
        return database.reports().assign(id, staff, staffName, System.currentTimeMillis());
    }

    public CompletableFuture<SupportCaseRepository.Meta> meta(long id, String fallbackStatus) {
        return database.supportCases().meta("REPORT", id, fallbackStatus);
    }

    public CompletableFuture<List<SupportCaseRepository.Note>> notes(long id) {
        return database.supportCases().notes("REPORT", id);
    }

    public CompletableFuture<SupportCaseRepository.Note> addNote(long id, UUID actor,
                                                                 String actorName, String note) {
        return database.supportCases().addNote("REPORT", id, actor, actorName, note,
                System.currentTimeMillis());
    }

    public CompletableFuture<SupportCaseRepository.Meta> setStatus(long id, String status) {
        return database.supportCases().setStatus("REPORT", id, status,
                System.currentTimeMillis());
    }

    public CompletableFuture<SupportCaseRepository.Meta> setPriority(long id, String priority, String fallbackStatus) {
        return database.supportCases().setPriority("REPORT", id, priority, fallbackStatus,
                System.currentTimeMillis());
    }

    public CompletableFuture<SupportCaseRepository.Meta> resolve(long id, String resolution,
                                                                  String note, boolean notifyReporter) {
        return database.supportCases().resolve("REPORT", id, resolution, note, notifyReporter,
                System.currentTimeMillis());
    }

    public CompletableFuture<Void> linkAction(long reportId, String action, Long punishmentId,
                                              UUID actor, String actorName) {
        // Mapping to null drops the repository result, so callers learn only completion; a failed
        // link still completes the returned future exceptionally, because thenApply passes the
        // failure through.
        return database.reports().linkAction(reportId, action, punishmentId, actor, actorName,
                System.currentTimeMillis()).thenApply(v -> null);
    }

    public CompletableFuture<List<ReportRepository.ActionLink>> links(long reportId) {
        return database.reports().actionLinks(reportId);
    }
}
