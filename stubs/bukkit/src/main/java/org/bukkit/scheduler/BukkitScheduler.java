/* Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitScheduler: only the members this project calls. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's main thread. */
public interface BukkitScheduler {

    /** Runs the task on the next tick. */
    void runTask(Plugin plugin, Runnable task);

    /** Runs the task after {@code delay} ticks, then every {@code period} ticks. */
    void runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
