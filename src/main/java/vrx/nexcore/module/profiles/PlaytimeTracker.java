/*
 * Keeps an in-memory checkpoint per player and turns the time elapsed since it into playtime
 * increments written through the profiles repository. join sets the checkpoint and records
 * presence, flush credits the time since each checkpoint and moves the checkpoint forward so the
 * same interval is not counted twice, and quit credits the remainder and then clears presence.
 * shutdownAsync credits every remaining player in one batch and empties the map. Each write is
 * tagged with whatever serverId is current at that call, and reload replaces it.
 */
package vrx.nexcore.module.profiles;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import vrx.nexcore.database.DatabaseManager;

public final class PlaytimeTracker {
    private final DatabaseManager database;
    /**
     * Holds, per player, the millisecond time up to which playtime has already been credited. A
     * ConcurrentHashMap lets flush and shutdown iterate while join and quit put and remove
     * entries.
     */
    private final Map<UUID, Long> checkpoints = new ConcurrentHashMap<>();
    /**
     * Volatile, so a value set by reload is seen by the next write on any thread.
     */
    private volatile String serverId;

    public PlaytimeTracker(DatabaseManager database, String serverId) { this.database = database; this.serverId = serverId; }
    public void reload(String serverId) { this.serverId = serverId; }

    public String serverId() { return serverId; }

    /**
     * Overwrites any existing checkpoint, so a second join without a quit drops the time since the
     * earlier one.
     */
    public void join(UUID uuid, long now) { checkpoints.put(uuid, now); database.profiles().setPresence(uuid, serverId, false, now); }

    public void quit(UUID uuid, long now) {
        Long started = checkpoints.remove(uuid);
        // With no checkpoint (no join, or already emptied by shutdown) the player gets 0, and a
        // clock that went backwards is clamped to 0. For example, a start of 1000 and now of 61000
        // credits 60000.
        long delta = started == null ? 0 : Math.max(0, now - started);
        // Presence is cleared only after the playtime write completes, so the two updates keep
        // this order.
        database.profiles().addPlaytime(uuid, delta, serverId, now).thenCompose(ignored -> database.profiles().clearPresence(uuid, serverId, now));
    }

    public boolean isTracking(UUID uuid) { return checkpoints.containsKey(uuid); }

    /**
     * Same elapsed-time calculation as quit, but the checkpoint is neither removed nor advanced;
     * ProfileService adds this to the stored total.
     */
    public long pending(UUID uuid, long now) { Long started = checkpoints.get(uuid); return started == null ? 0 : Math.max(0, now - started); }

    public void flush(long now) {
        Map<UUID,Long> deltas = snapshotAndAdvance(now);
        // Skips the database call entirely when no player has accrued time.
        if (!deltas.isEmpty()) database.profiles().addPlaytimeBatch(deltas, serverId, now);
    }

    public CompletableFuture<Void> shutdownAsync(long now) {
        Map<UUID,Long> deltas = new LinkedHashMap<>();
        for (Map.Entry<UUID,Long> entry : checkpoints.entrySet())
            deltas.put(entry.getKey(), Math.max(0, now - entry.getValue()));
        // Clearing after the snapshot means a later quit for these players credits 0 instead of
        // counting the same time again.
        checkpoints.clear();
        if (deltas.isEmpty()) return CompletableFuture.completedFuture(null);
        final String flushServerId = serverId;
        return database.profiles().flushAndClearPresence(deltas, flushServerId, now);
    }

    /**
     * Blocks the caller until the batch finishes; a failure is not passed on.
     */
    public void shutdown(long now) { try { shutdownAsync(now).get(); } catch (Exception ignored) {} }

    private Map<UUID,Long> snapshotAndAdvance(long now) {
        Map<UUID,Long> deltas = new LinkedHashMap<>();
        for (Map.Entry<UUID,Long> entry : checkpoints.entrySet()) {
            long delta = Math.max(0, now - entry.getValue());
            // The three-argument replace advances the checkpoint only if it still holds the value
            // read above, so a concurrent join or quit is not overwritten and a removed player is
            // not re-added. Entries with no elapsed time are left out. A checkpoint of 1000 at now
            // 31000 yields 30000 and moves to 31000.
            if (delta > 0 && checkpoints.replace(entry.getKey(), entry.getValue(), now)) deltas.put(entry.getKey(), delta);
        }
        return deltas;
    }
}
