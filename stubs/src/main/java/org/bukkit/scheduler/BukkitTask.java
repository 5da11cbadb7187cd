// Stand-in for the Bukkit API (no registry here serves it): a scheduled task.
package org.bukkit.scheduler;

/**
 * Only cancel is declared, unlike Bukkit's task.
 */
public interface BukkitTask {

    void cancel();
}
