/*
 * Routes the plugin's task scheduling either to Bukkit's main-thread scheduler or, when Folia's
 * RegionizedServer class is present, to Folia's global, region, async and per-entity schedulers,
 * reached by reflection. The constructor checks for Folia once and looks up the three shared
 * scheduler objects, and each run or timer method branches on that flag. Folia calls go through
 * invoke, which passes a Consumer wrapping the Runnable; a failed lookup or call is logged and
 * returns null, so nothing is scheduled. Timer methods return a Task whose cancel reaches either
 * the Folia handle or the BukkitTask. On plain Bukkit, the location and entity variants simply run
 * on the main thread.
 */
package de.garberel.lightVision.util;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Wraps Bukkit, Paper, and Folia scheduler APIs behind the operations this plugin needs. */
public final class SchedulerAdapter {

    private final Plugin plugin;
    private final boolean folia;
    /**
     * These three stay null unless Folia was detected, and invoke treats a null target as a no-op.
     */
    private Object globalScheduler;
    private Object regionScheduler;
    private Object asyncScheduler;

    public SchedulerAdapter(Plugin plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
        if (folia) {
            this.globalScheduler = call(Bukkit.class, "getGlobalRegionScheduler");
            this.regionScheduler = call(Bukkit.class, "getRegionScheduler");
            this.asyncScheduler = call(Bukkit.class, "getAsyncScheduler");
        }
    }

    /** @return true when the server exposes Folia's region-threaded scheduler API */
    public static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public boolean isFolia() {
        return folia;
    }

    public void runGlobal(Runnable runnable) {
        if (folia) {
            invoke(globalScheduler, "run", 2, plugin, consumer(runnable));
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    public void runGlobalLater(Runnable runnable, long delayTicks) {
        // A zero or negative delay becomes one tick, so runGlobalLater(r, 0) runs on the next
        // tick.
        long delay = Math.max(1L, delayTicks);
        if (folia) {
            invoke(globalScheduler, "runDelayed", 3, plugin, consumer(runnable), delay);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, runnable, delay);
        }
    }

    public Task globalTimer(Runnable runnable, long delayTicks, long periodTicks) {
        long delay = Math.max(1L, delayTicks);
        long period = Math.max(1L, periodTicks);
        if (folia) {
            Object handle = invoke(globalScheduler, "runAtFixedRate", 4, plugin, consumer(runnable), delay, period);
            // If the Folia call failed, handle is null and this cancel does nothing.
            return () -> invoke(handle, "cancel", 0);
        }
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, delay, period);
        return task::cancel;
    }

    public void runAt(Location location, Runnable runnable) {
        if (folia) {
            invoke(regionScheduler, "run", 3, plugin, location, consumer(runnable));
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    public void runAtEntity(Entity entity, Runnable runnable) {
        if (folia) {
            // The null fills the third parameter of the entity scheduler's run, the callback for a
            // retired entity, so none is run in that case.
            invoke(call(entity, "getScheduler"), "run", 3, plugin, consumer(runnable), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    public void runFor(Entity entity, Runnable runnable) {
        // Runs inline on the calling thread when not on Folia or when the plugin is disabled,
        // since a disabled plugin cannot register new tasks. Unlike runAtEntity, there is no
        // deferral to the next tick on Bukkit.
        if (folia && plugin.isEnabled()) {
            runAtEntity(entity, runnable);
        } else {
            runnable.run();
        }
    }

    public void runAtEntityLater(Entity entity, Runnable runnable, long delayTicks) {
        long delay = Math.max(1L, delayTicks);
        if (folia) {
            invoke(call(entity, "getScheduler"), "runDelayed", 4, plugin,
                    consumer(runnable), null, delay);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, runnable, delay);
        }
    }

    public Task entityTimer(Entity entity, Runnable runnable, long delayTicks, long periodTicks) {
        long delay = Math.max(1L, delayTicks);
        long period = Math.max(1L, periodTicks);
        if (folia) {
            Object handle = invoke(call(entity, "getScheduler"), "runAtFixedRate", 5,
                    plugin, consumer(runnable), null, delay, period);
            return () -> invoke(handle, "cancel", 0);
        }
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, delay, period);
        return task::cancel;
    }

    public void runAsync(Runnable runnable) {
        if (folia) {
            invoke(asyncScheduler, "runNow", 2, plugin, consumer(runnable));
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
        }
    }

    public Task asyncTimer(Runnable runnable, long delayTicks, long periodTicks) {
        long delay = Math.max(1L, delayTicks);
        long period = Math.max(1L, periodTicks);
        if (folia) {
            // Folia's async scheduler takes wall-clock time, so ticks are converted at 50 ms each:
            // a delay of 2 and a period of 20 become 100 ms and 1000 ms.
            Object handle = invoke(asyncScheduler, "runAtFixedRate", 5,
                    plugin, consumer(runnable), delay * 50L, period * 50L, TimeUnit.MILLISECONDS);
            return () -> invoke(handle, "cancel", 0);
        }
        BukkitTask task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, runnable, delay, period);
        return task::cancel;
    }

    public void cancelAll() {
        if (folia) {
            // Cancels this plugin's tasks on the global and async schedulers.
            invoke(globalScheduler, "cancelTasks", 1, plugin);
            invoke(asyncScheduler, "cancelTasks", 1, plugin);
        } else {
            Bukkit.getScheduler().cancelTasks(plugin);
        }
    }
    /**
     * Outside Folia every chunk counts as owned. On Folia, a failed reflective lookup yields null,
     * which is reported as not owned.
     */
    public boolean owns(World world, int chunkX, int chunkZ) {
        if (!folia) {
            return true;
        }
        Object owned = invokeStatic("isOwnedByCurrentRegion", world, chunkX, chunkZ);
        return owned instanceof Boolean result && result;
    }

    public CompletableFuture<Boolean> teleport(Entity entity, Location target) {
        if (folia) {
            // A Boolean.TRUE result maps to true and anything else maps to false. If the call
            // failed and returned no future, the result is an already completed false.
            Object future = invoke(entity, "teleportAsync", 1, target);
            if (future instanceof CompletableFuture<?> pending) {
                return pending.thenApply(Boolean.TRUE::equals);
            }
            return CompletableFuture.completedFuture(false);
        }
        return CompletableFuture.completedFuture(entity.teleport(target));
    }

    private static Consumer<Object> consumer(Runnable runnable) {
        // Folia hands the scheduled-task object to the Consumer, and it is ignored here.
        return ignored -> runnable.run();
    }

    private Object invokeStatic(String name, Object... args) {
        try {
            // The lookup is fixed to (World, int, int), so this helper only fits the
            // region-ownership query.
            Method method = Bukkit.class.getMethod(name, World.class, int.class, int.class);
            return method.invoke(null, args);
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().log(Level.WARNING, "Folia region lookup failed: " + name, exception);
            return null;
        }
    }

    private Object call(Object target, String method) {
        // A Class target means a static call with a null receiver, as in call(Bukkit.class,
        // "getRegionScheduler"). Any other target is called as an instance method on its runtime
        // class.
        Object owner = target instanceof Class<?> ? null : target;
        Class<?> type = target instanceof Class<?> clazz ? clazz : target.getClass();
        try {
            Method found = type.getMethod(method);
            found.setAccessible(true);
            return found.invoke(owner);
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().log(Level.WARNING, "Folia scheduler lookup failed: " + method, exception);
            return null;
        }
    }

    /** Invokes the first public method with the given name and parameter count; null on failure. */
    private Object invoke(Object target, String name, int argCount, Object... args) {
        if (target == null) {
            return null;
        }
        // Matching uses only the name and the parameter count, not the parameter types. Boxed Long
        // arguments unbox into long parameters, and a type mismatch raises
        // IllegalArgumentException, which is caught and logged below.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argCount) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException | IllegalArgumentException exception) {
                    plugin.getLogger().log(Level.WARNING, "Folia scheduler call failed: " + name, exception);
                    return null;
                }
            }
        }
        // With no method matching, the call silently yields null.
        return null;
    }

    /** Lightweight cancellable handle. */
    public interface Task {
        void cancel();
    }
}
