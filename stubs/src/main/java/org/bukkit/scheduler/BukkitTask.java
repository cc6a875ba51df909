// Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitTask.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    boolean isCancelled();

    void cancel();
}
