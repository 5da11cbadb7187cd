// Stand-in for the Bukkit API (no registry here serves it): runs tasks on the main thread as ticks pass, or off it.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Only some of Bukkit's scheduler methods are declared.
 */
public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    void cancelTasks(Plugin plugin);
}
