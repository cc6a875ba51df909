/*
 * Runs on an async timer every 10 ticks. Each run takes up to 100 console entries newer than the
 * cursor and sends them with pushConsole. An AtomicBoolean allows only one push at a time, and
 * ticks that arrive while one is running are skipped rather than queued. The cursor moves only
 * after a push succeeds, so entries from a failed push are sent again on a later tick.
 */
package vrx.nexcore.webpanel;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.main;
import vrx.nexcore.webpanel.console.ConsoleLogBuffer;
import vrx.nexcore.webpanel.console.ConsoleService;

/**
 * Periodically pushes new console entries to the web panel backend in bounded batches
 * and keeps the last acknowledged sequence as cursor.
 */
public final class WebPanelLivePublisher {
    private static final int BATCH_SIZE = 100;

    private final main plugin;
    private final WebPanelClient client;
    private final ConsoleService console;
    /**
     * Stays true from reading the tail until the push future completes, so it also covers the
     * network round trip.
     */
    private final AtomicBoolean publishing = new AtomicBoolean();
    /**
     * 0 means nothing has been acknowledged yet, which marks the first push as a reset.
     */
    private volatile long lastSequence;
    private BukkitTask task;

    public WebPanelLivePublisher(main plugin, WebPanelClient client, ConsoleService console) {
        this.plugin = plugin; this.client = client; this.console = console;
    }

    public void start() {
        if (task != null) return;
        // 10 ticks of delay and period, half a second at the standard 20 ticks per second.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::publishConsole, 10L, 10L);
    }

    public void shutdown() {
        if (task != null) task.cancel();
        task = null;
    }

    private void publishConsole() {
        // Skips the run when the plugin is disabled or when another push still holds the flag.
        if (!plugin.isEnabled() || !publishing.compareAndSet(false, true)) return;
        long after = lastSequence; ConsoleLogBuffer.Snapshot snapshot = console.tail(after, BATCH_SIZE);
        // With nothing new, the flag is released at once, since no future will clear it.
        if (snapshot.entries().isEmpty()) { publishing.set(false); return; }
        // Reset is sent on the first push or when the buffer reports that the cursor's position is
        // no longer held.
        boolean reset = after == 0L || snapshot.reset();
        client.pushConsole(snapshot.entries(), reset).whenComplete((latest, error) -> {
            // The finally clears the flag on every outcome, so a failed or throwing callback
            // cannot block later pushes.
            try {
                if (error != null) plugin.getLogger().log(Level.FINEST, "Webpanel live console push failed.", error);
                else {
                    // A positive backend sequence wins; 0, which the client returns for a missing
                    // value, falls back to the snapshot's latest. Math.max keeps the cursor from
                    // moving backwards.
                    long acknowledged = latest != null && latest > 0 ? latest : snapshot.latestSequence();
                    lastSequence = Math.max(lastSequence, acknowledged);
                }
            } finally { publishing.set(false); }
        });
    }
}
