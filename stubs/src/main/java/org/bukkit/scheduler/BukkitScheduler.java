// Stand-in for the Bukkit API's BukkitScheduler: only the members that the plugin calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /**
     * Runs the task off the caller's thread after delay ticks, then every period ticks (20 a
     * second).
     */
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    void cancelTask(int taskId);
}
