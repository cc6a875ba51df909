/*
 * Collects named flush actions from services and runs them at shutdown under a time limit.
 * register stores each action under its trimmed id and returns a Registration handle. flush runs
 * one action and flushAll runs a snapshot of all of them; both turn each action into a future via
 * invoke and wait via await, which logs failures and reports them as false. The map is guarded by
 * the coordinator's monitor, but actions run and are awaited outside it.
 */
package vrx.nexcore.database.persistence;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Explicit shutdown barrier for service-owned caches and queues.
 *
 * <p>Services register a flush action and may unregister it again. The
 * coordinator can wait for all pending writes to complete within one shared
 * timeout.</p>
 */
public final class PersistenceFlushCoordinator {
  private final Logger logger;
  /**
   * Insertion order is kept, so flushAll starts and waits on participants in the order they
   * registered.
   */
  private final Map<String, Supplier<CompletableFuture<Void>>> participants = new LinkedHashMap<>();

  public PersistenceFlushCoordinator(Logger logger) {
    this.logger = Objects.requireNonNull(logger, "logger");
  }

  public synchronized Registration register(String id, Supplier<CompletableFuture<Void>> flushAction) {
    String key = normalize(id);
    Objects.requireNonNull(flushAction, "flushAction");
    // Ids are compared after trimming, so " cache" and "cache" collide.
    if (participants.containsKey(key)) {
      throw new IllegalStateException("Persistence flush participant already registered: " + key);
    }
    participants.put(key, flushAction);
    return new Registration(this, key);
  }

  public boolean flush(String id, Duration timeout) {
    Supplier<CompletableFuture<Void>> action;
    synchronized (this) {
      action = participants.get(normalize(id));
    }
    // An id with no participant counts as flushed.
    if (action == null) return true;
    return await(normalize(id), invoke(normalize(id), action), timeout);
  }

  public boolean flushAll(Duration timeout) {
    Map<String, Supplier<CompletableFuture<Void>>> snapshot;
    synchronized (this) {
      snapshot = new LinkedHashMap<>(participants);
    }
    if (snapshot.isEmpty()) return true;

    Map<String, CompletableFuture<Void>> futures = new LinkedHashMap<>();
    // Every action is started before any wait, so the writes run concurrently instead of one after
    // another.
    snapshot.forEach((id, action) -> futures.put(id, invoke(id, action)));

    long deadline = System.nanoTime() + Math.max(1L, timeout.toNanos());
    boolean success = true;
    for (Map.Entry<String, CompletableFuture<Void>> entry : futures.entrySet()) {
      // Each wait gets what is left of one shared budget. With a 5 s timeout and a first future
      // taking 3 s, the second waits about 2 s. Past the deadline, the remaining time floors at 1
      // ns, which await turns into a 1 ms wait.
      long remaining = Math.max(1L, deadline - System.nanoTime());
      success &= await(entry.getKey(), entry.getValue(), Duration.ofNanos(remaining));
    }
    return success;
  }

  public synchronized int size() {
    return participants.size();
  }

  private CompletableFuture<Void> invoke(String id, Supplier<CompletableFuture<Void>> action) {
    try {
      CompletableFuture<Void> future = action.get();
      // A null future is treated as nothing to write, and a thrown error becomes a failed future
      // so await reports false.
      return future == null ? CompletableFuture.completedFuture(null) : future;
    } catch (Throwable error) {
      logger.log(Level.SEVERE, "Persistence flush participant '" + id + "' failed before scheduling its write.", error);
      return CompletableFuture.failedFuture(error);
    }
  }

  private boolean await(String id, CompletableFuture<Void> future, Duration timeout) {
    try {
      // A timeout under 1 ms would round down to 0, so the wait is floored at 1 ms.
      future.get(Math.max(1L, timeout.toMillis()), TimeUnit.MILLISECONDS);
      return true;
    } catch (Exception error) {
      logger.log(Level.SEVERE, "Could not flush persistence participant '" + id + "' before shutdown.", error);
      return false;
    }
  }

  private synchronized void unregister(String id) {
    participants.remove(id);
  }

  private static String normalize(String id) {
    String value = Objects.requireNonNull(id, "id").trim();
    if (value.isEmpty()) {
      throw new IllegalArgumentException("Persistence flush participant id must not be blank.");
    }
    return value;
  }

  public static final class Registration {
    private final PersistenceFlushCoordinator coordinator;
    private final String id;
    private boolean registered = true;

    private Registration(PersistenceFlushCoordinator coordinator, String id) {
      this.coordinator = coordinator;
      this.id = id;
    }

    public synchronized boolean flushAndUnregister(Duration timeout) {
      if (!registered) return true;
      try {
        return coordinator.flush(id, timeout);
      } finally {
        coordinator.unregister(id);
        registered = false;
      }
    }

    public synchronized void unregister() {
      if (!registered) return;
      coordinator.unregister(id);
      registered = false;
    }

    public String id() {
      return id;
    }
  }
}
