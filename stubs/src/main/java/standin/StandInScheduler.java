// Stand-in for a Minecraft server's scheduler (none can be had here): sync tasks run when the server ticks, async ones on other threads.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final List<Future<?>> asyncRuns = new CopyOnWriteArrayList<>();
    private final ExecutorService asyncThreads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final boolean async;
        private final long period;
        private long nextTick;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.async = async;
            this.period = period;
            this.nextTick = currentTick + Math.max(1L, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }

    /**
     * No check is made here that the plugin is non-null or enabled, unlike CraftBukkit, which
     * throws when a disabled plugin schedules a task.
     */
    private BukkitTask schedule(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
        Task task = new Task(plugin, runnable, async, delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 1L, 0L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1L, period));
    }

    /** Starts at once on another thread. */
    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // The plugin argument is ignored and the run is kept outside tasks, so cancelTasks never
        // reaches it, unlike Bukkit, where cancelling a plugin's tasks also cancels its
        // asynchronous ones.
        Future<?> run = asyncThreads.submit(task);
        asyncRuns.add(run);
        return () -> run.cancel(false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1L, period));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    /** One tick: every task that is due runs, in the order it was scheduled. */
    void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.cancelled || task.nextTick > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.nextTick += task.period;
            } else {
                tasks.remove(task);
            }
            if (task.async) {
                asyncRuns.add(asyncThreads.submit(task.runnable));
            } else {
                try {
                    task.runnable.run();
                } catch (Throwable t) {
                    task.plugin.getLogger().log(Level.WARNING, "A task generated an exception", t);
                }
            }
        }
    }

    /** Waits until every async task started so far has finished. */
    public void awaitAsync() throws InterruptedException {
        for (Future<?> run : new ArrayList<>(asyncRuns)) {
            try {
                run.get();
            } catch (ExecutionException e) {
                throw new IllegalStateException("An async task failed", e.getCause());
            }
            asyncRuns.remove(run);
        }
    }
}
