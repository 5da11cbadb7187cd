package de.garberel.lightVision.libs.updaterapi;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * A periodic update checker that runs its checks on a given {@code Executor} and only announces a
 * given version once.
 *
 * <p>At most one check runs at a time. Network work belongs on the {@code Executor} it was handed
 * (see {@link UpdaterAPI#checkForUpdatesAsync}).
 *
 * <p>Time is measured in wall-clock milliseconds and checked through {@link #tick()} - a plugin calls
 * this, for instance, every five seconds from its own scheduled task:
 *
 * <pre>{@code
 * UpdateNotifier updates = UpdateNotifier.builder(api)
 *         .executor(task -> Bukkit.getScheduler().runTaskAsynchronously(plugin, task))
 *         .interval(Duration.ofHours(6))
 *         .onUpdate(v -> plugin.getLogger().warning("Update available: " + v.versionNumber()))
 *         .build();
 * Bukkit.getScheduler().runTaskTimer(plugin, t -> updates.tick(), 100L, 100L);
 * }</pre>
 *
 * <p>The same version is not announced twice (until it changes or {@link #reset()} is called).
 */
public final class UpdateNotifier {

    private final UpdaterAPI updater;
    private final Executor executor;
    private final Consumer<UpdateVersion> onUpdate;
    private final Runnable onUpToDate;
    private final long intervalMillis;
    private final long initialDelayMillis;

    /**
     * Written from the executor thread in handle and read by callers on other threads, hence
     * volatile.
     */
    private volatile String announced;
    private volatile long nextCheckAt;
    /** Set while a check is in flight; read and written from several threads. */
    private volatile boolean checking;

    private UpdateNotifier(Builder b) {
        this.updater = b.updater;
        this.executor = b.executor;
        this.onUpdate = b.onUpdate;
        this.onUpToDate = b.onUpToDate;
        this.intervalMillis = b.interval.toMillis();
        this.initialDelayMillis = b.initialDelay.toMillis();
        this.nextCheckAt = System.currentTimeMillis() + initialDelayMillis;
    }

    public static Builder builder(UpdaterAPI updater) {
        return new Builder(updater);
    }

    /**
     * Called frequently from a scheduled task (e.g. every 20 ticks) - checks only when the interval
     * has elapsed and nothing is running yet. Returns whether a check was started with this call.
     *
     * <p>Cheap enough to be called every tick - the network work sits behind the {@code Executor}.
     */
    public boolean tick() {
        long now = System.currentTimeMillis();
        // The check and the later set of checking in checkNow are two separate steps, so two
        // threads calling at once could both start a check; the guard holds only when tick is
        // called from one thread.
        if (now < nextCheckAt || checking) {
            return false;
        }
        checkNow();
        return true;
    }

    /**
     * A check regardless of the interval - e.g. from a {@code /update} command or hooked to a join.
     * This is also where the next interval begins: a manual check should not be followed right away
     * by the periodic one.
     */
    public void checkNow() {
        if (checking) {
            return;
        }
        // Set before scheduling because a synchronous executor runs handle, and so clears the
        // flag, before checkForUpdatesAsync returns.
        checking = true;
        // The interval restarts when a check starts, not when it finishes, so a manual check also
        // delays the next periodic one.
        nextCheckAt = System.currentTimeMillis() + intervalMillis;
        try {
            // With the default Runnable::run executor the whole network check runs right here on
            // the calling thread.
            updater.checkForUpdatesAsync(executor, this::handle);
        } catch (RuntimeException e) {
            // The executor may reject the task, or a synchronous one (e.g. Runnable::run) may throw in place.
            checking = false;
            updater.logger().log(Level.FINE, "Update check could not be scheduled", e);
        }
    }

    private void handle(UpdaterAPI.UpdateCheckResult result) {
        try {
            // A failed retrieval and "no newer version" both take this branch, so onUpToDate
            // cannot tell them apart.
            if (result == null || !result.updateAvailable() || result.best() == null) {
                // No newer version (or none could be retrieved) - reported as up to date.
                if (onUpToDate != null) {
                    onUpToDate.run();
                }
                return;
            }
            String version = result.best().versionNumber();
            // Only a change of version string announces again; if a newer check returns an older
            // version than announced, it is still announced because the strings differ.
            if (!version.equals(announced)) {
                announced = version;
                onUpdate.accept(result.best());
            }
        } catch (RuntimeException e) {
            updater.logger().log(Level.WARNING, "Update notification callback threw", e);
        } finally {
            // Cleared even if a callback throws, otherwise tick would never start another check.
            checking = false;
        }
    }

    /** How long until the next regular check - mostly for diagnostics and tests. */
    public long millisUntilNextCheck() {
        // Clamped at zero: once the time is due, the value stays 0 until a check starts.
        return Math.max(0L, nextCheckAt - System.currentTimeMillis());
    }

    public boolean isChecking() {
        return checking;
    }

    /** The most recently announced version, otherwise {@code null}. */
    public String lastAnnounced() {
        return announced;
    }

    /** Forgets the announced version so it is reported again even if still current (e.g. for a re-alert). */
    public void reset() {
        this.announced = null;
    }

    /** Pushes the next regular check out by a full interval from now. */
    public void deferFullInterval() {
        this.nextCheckAt = System.currentTimeMillis() + intervalMillis;
    }

    public static final class Builder {
        private final UpdaterAPI updater;
        /**
         * Runs network work synchronously on the caller's thread unless replaced.
         */
        private Executor executor = Runnable::run;
        /**
         * A no-op default, so handle can call onUpdate without a null check, unlike onUpToDate.
         */
        private Consumer<UpdateVersion> onUpdate = v -> {};
        private Runnable onUpToDate;
        private Duration interval = Duration.ofHours(6);
        private Duration initialDelay = Duration.ofSeconds(30);

        private Builder(UpdaterAPI updater) {
            this.updater = Objects.requireNonNull(updater, "updater");
        }

        /**
         * The executor that does the network work - should always be asynchronous. Defaults to running
         * it on the calling thread, which is tolerable in tests and exactly wrong anywhere near a live server.
         *
         * <pre>{@code
         * .executor(task -> Bukkit.getScheduler().runTaskAsynchronously(this, task))
         * }</pre>
         */
        public Builder executor(Executor executor) {
            this.executor = Objects.requireNonNull(executor, "executor");
            return this;
        }

        /**
         * Called for every <strong>new</strong> version that is newer than this plugin's version.
         * Not repeated on later checks for the same version.
         */
        public Builder onUpdate(Consumer<UpdateVersion> onUpdate) {
            this.onUpdate = Objects.requireNonNull(onUpdate, "onUpdate");
            return this;
        }

        /** Optional - e.g. to hide a "new version available" hint. Also fires when no version could be retrieved. */
        public Builder onUpToDate(Runnable onUpToDate) {
            // Null is allowed here and means no callback.
            this.onUpToDate = onUpToDate;
            return this;
        }

        /** Pause between regular checks. Must be positive. Default: 6 hours. */
        public Builder interval(Duration interval) {
            // A zero interval would let tick start a new check immediately after every finished
            // one.
            if (interval == null || interval.isNegative() || interval.isZero()) {
                throw new IllegalArgumentException("interval must be positive, got " + interval);
            }
            this.interval = interval;
            return this;
        }

        /** Delay until the first check after startup. Must not be negative. Default: 30 seconds. */
        public Builder initialDelay(Duration initialDelay) {
            if (initialDelay == null || initialDelay.isNegative()) {
                throw new IllegalArgumentException("initialDelay must not be negative, got " + initialDelay);
            }
            this.initialDelay = initialDelay;
            return this;
        }

        public UpdateNotifier build() {
            return new UpdateNotifier(this);
        }
    }
}
