/*
 * Delegates each panel action on tickets to the database's ticket or support-case repository and
 * returns that repository's future unchanged, with no waiting or error handling here. Ticket
 * listing and message reads are capped by limits taken from the current settings, which reload
 * swaps at runtime. Every write passes the wall-clock time in milliseconds at the moment of the
 * call. Support-case calls pair the fixed case type "TICKET" with the ticket id.
 */
package vrx.nexcore.module.tickets;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.TicketDto;
import vrx.nexcore.database.dto.TicketMessageDto;
import vrx.nexcore.database.repository.SupportCaseRepository;

/** Panel-facing access to ticket data and support-case metadata. */
public final class TicketsPanelService {
    private final DatabaseManager database;
    /**
     * Volatile so that settings swapped by reload on one thread are seen by later calls on other
     * threads. Requests already issued keep the limit they read.
     */
    private volatile TicketsSettings settings;

    public TicketsPanelService(DatabaseManager database, TicketsSettings settings) {
        this.database = database;
        this.settings = settings;
    }

    public void reload(TicketsSettings settings) {
        this.settings = settings;
    }

    /**
     * The cap comes from listLimit at call time, so a reload takes effect on the next listing.
     */
    public CompletableFuture<List<TicketDto>> active() {
        return database.tickets().listStaffAll(settings.listLimit());
    }

    public CompletableFuture<List<TicketDto>> forPlayer(UUID player) {
        return database.tickets().listForPlayer(player, settings.listLimit());
    }

    public CompletableFuture<Optional<TicketDto>> find(long id) {
        return database.tickets().find(id);
    }

    public CompletableFuture<List<TicketMessageDto>> messages(long id) {
        // Uses messageLimit from settings, which is separate from the list cap used for ticket
        // listings.
        return database.tickets().messages(id, settings.messageLimit());
    }

    public CompletableFuture<Boolean> claim(long id, UUID staff, String name) {
        return database.tickets().claim(id, staff, name, System.currentTimeMillis());
    }

    public CompletableFuture<Boolean> reply(long id, UUID staff, String name, String text) {
        return database.tickets().addMessage(id, staff, name, true, text, System.currentTimeMillis());
    }

    public CompletableFuture<Boolean> close(long id, UUID staff) {
        return database.tickets().close(id, staff, true, true, System.currentTimeMillis());
    }

    public CompletableFuture<Boolean> reopen(long id) {
        return database.tickets().reopen(id, System.currentTimeMillis());
    }

    public CompletableFuture<Boolean> assign(long id, UUID staff, String name) {
        return database.tickets().assign(id, staff, name, System.currentTimeMillis());
    }

    public CompletableFuture<SupportCaseRepository.Meta> meta(long id, String fallbackStatus) {
        // The "TICKET" type keeps these lookups apart from other case kinds that may share the
        // same numeric id.
        return database.supportCases().meta("TICKET", id, fallbackStatus);
    }

    public CompletableFuture<List<SupportCaseRepository.Note>> notes(long id) {
        return database.supportCases().notes("TICKET", id);
    }

    public CompletableFuture<SupportCaseRepository.Note> addNote(long id, UUID actor, String actorName, String note) {
        return database.supportCases().addNote("TICKET", id, actor, actorName, note, System.currentTimeMillis());
    }

    public CompletableFuture<SupportCaseRepository.Meta> setStatus(long id, String status) {
        return database.supportCases().setStatus("TICKET", id, status, System.currentTimeMillis());
    }

    public CompletableFuture<SupportCaseRepository.Meta> setPriority(long id, String priority, String fallbackStatus) {
        // The fallback status is forwarded along with the new priority and the current time.
        return database.supportCases().setPriority("TICKET", id, priority, fallbackStatus, System.currentTimeMillis());
    }
}
