// Stand-in server: BukkitScheduler with tick-based sync tasks on the main thread and a pool for async ones.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks run when the tick counter reaches their next run; the main thread calls tick() 20 times a second. */
final class StandInScheduler implements BukkitScheduler {
    private final Logger logger;
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id));
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final ExecutorService async;
    private long currentTick;
    private boolean stopped;

    StandInScheduler(Logger logger) {
        this.logger = logger;
        AtomicInteger threads = new AtomicInteger();
        this.async = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Craft Scheduler Thread - " + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable body;
        private final boolean sync;
        private final long period;
        private volatile boolean cancelled;
        private long nextRun;

        private Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period == 0 ? 1 : period;
            this.nextRun = currentTick() + Math.max(0, delay);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (StandInScheduler.this) {
                queue.remove(this);
            }
        }

        private void execute() {
            try {
                body.run();
            } catch (Throwable throwable) {
                String name = owner == null ? "the server" : owner.getDescription().getName() + " v" + owner.getDescription().getVersion();
                logger.log(Level.WARNING, "Task #" + id + " for " + name + " generated an exception", throwable);
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        // A null plugin is accepted here, as the server's own tasks use one; Bukkit's
        // CraftScheduler rejects null with IllegalArgumentException, and for a disabled plug-in it
        // throws IllegalPluginAccessException rather than IllegalStateException.
        if (plugin != null && !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, body, sync, delay, period);
        synchronized (this) {
            queue.add(task);
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        List<Task> owned;
        synchronized (this) {
            owned = queue.stream().filter(task -> task.owner == plugin).toList();
        }
        owned.forEach(Task::cancel);
    }

    /** A task of the server itself (no owning plug-in), for the main thread's own work. */
    void runServerTask(Runnable body) {
        schedule(null, body, true, 0, -1);
    }

    synchronized long currentTick() {
        return currentTick;
    }

    /** Moves the tick counter ahead, as if the server had stalled that long; tasks due meanwhile run (once) on the next tick. */
    synchronized void skip(long ticks) {
        currentTick += Math.max(0L, ticks);
    }

    /** Advances one tick: runs the due sync tasks here, hands the due async ones to the pool, requeues timers. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            while (!queue.isEmpty() && queue.peek().nextRun <= currentTick) {
                due.add(queue.poll());
            }
            notifyAll();
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.sync) {
                task.execute();
            } else {
                asyncRunning.incrementAndGet();
                async.execute(() -> {
                    try {
                        task.execute();
                    } finally {
                        asyncRunning.decrementAndGet();
                    }
                });
            }
            if (task.period > 0 && !task.cancelled) {
                synchronized (this) {
                    task.nextRun = currentTick + task.period;
                    queue.add(task);
                }
            }
        }
    }

    /** True while one-shot tasks are due within the next tick or async tasks are running. */
    synchronized boolean busy() {
        if (asyncRunning.get() > 0) {
            return true;
        }
        for (Task task : queue) {
            if (task.period < 0 && task.nextRun <= currentTick + 1) {
                return true;
            }
        }
        return false;
    }

    /** Blocks the calling (non-main) thread until the tick counter reaches the target. */
    synchronized void awaitTick(long target) throws InterruptedException {
        while (currentTick < target && !stopped) {
            wait(1000);
        }
    }

    void shutdown() {
        synchronized (this) {
            stopped = true;
            queue.forEach(task -> task.cancelled = true);
            queue.clear();
            notifyAll();
        }
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        async.shutdownNow();
    }
}
