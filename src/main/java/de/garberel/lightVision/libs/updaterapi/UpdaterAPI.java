package de.garberel.lightVision.libs.updaterapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks a plugin-supplied list of {@link UpdateProvider}s for updates.
 *
 * <p>Construct via {@link #builder(String, String)}. Network I/O runs on the
 * {@link #checkForUpdatesAsync async path}; {@link #checkForUpdates()} is the synchronous
 * variant for callers already off the server's main thread.
 */
public final class UpdaterAPI {

    /**
     * Result of one check run.
     *
     * @param best            the newest matching version across all enabled providers, or
     *                        {@code null} if none was found
     * @param currentVersion  this plugin's own version (for building comparison messages)
     * @param updateAvailable whether {@link #best} is newer than {@code currentVersion}
     */
    public record UpdateCheckResult(UpdateVersion best, String currentVersion, boolean updateAvailable) {

        /** True if any provider returned a version (regardless of whether it is newer). */
        public boolean found() {
            return best != null;
        }
    }

    private final List<UpdateProvider> providers;
    private final String currentVersion;
    private final String minecraftVersion;
    private final Set<String> acceptedTypes;
    private final Logger logger;
    private volatile UpdateCheckResult lastResult;

    private UpdaterAPI(Builder b) {
        // Copies taken at build time, so later changes to the builder do not affect this instance;
        // List.copyOf and Set.copyOf throw on null elements or a null set.
        this.providers = List.copyOf(b.providers);
        this.currentVersion = b.currentVersion;
        this.minecraftVersion = b.minecraftVersion;
        this.acceptedTypes = Set.copyOf(b.acceptedTypes);
        this.logger = b.logger;
    }

    /**
     * @param currentVersion the running plugin's own version (e.g. {@code plugin.getDescription().getVersion()})
     * @param userAgent      HTTP user agent sent to update sources that require one
     */
    public static Builder builder(String currentVersion, String userAgent) {
        return new Builder(currentVersion, userAgent);
    }

    /**
     * Queries all enabled providers and returns the newest version found among them.
     *
     * <p>Blocking - call from a background thread, or use {@link #checkForUpdatesAsync}.
     */
    public UpdateCheckResult checkForUpdates() {
        UpdateVersion best = null;
        for (UpdateProvider provider : providers) {
            if (!provider.isEnabled()) {
                continue;
            }
            try {
                // Returning null means the source had nothing to offer and is skipped without
                // logging.
                UpdateVersion candidate = provider.fetchLatest(minecraftVersion, acceptedTypes);
                if (candidate == null) {
                    continue;
                }
                // Only a strictly greater version replaces best, so on equal versions the provider
                // added first wins.
                if (best == null || Versions.compare(candidate.versionNumber(), best.versionNumber()) > 0) {
                    best = candidate;
                }
            } catch (Exception e) {
                // One faulty source must not break the entire check - log it and try the others.
                logger.log(Level.WARNING, "Update check via " + provider.name() + " failed: " + e);
            }
        }
        // updateAvailable compares against the running version; found can be true while this is
        // false.
        boolean newer = best != null && Versions.isNewer(best.versionNumber(), currentVersion);
        UpdateCheckResult result = new UpdateCheckResult(best, currentVersion, newer);
        // Stored on every run, including runs where nothing was found.
        this.lastResult = result;
        return result;
    }

    /**
     * Runs {@link #checkForUpdates()} on the given executor (typically an async scheduler)
     * and delivers the result via {@code callback}.
     */
    public void checkForUpdatesAsync(Executor asyncExecutor, Consumer<UpdateCheckResult> callback) {
        // A task rejected by the executor throws here on the caller's thread, and the callback is
        // then never called.
        asyncExecutor.execute(() -> callback.accept(checkForUpdates()));
    }

    /** The most recently completed check, or {@code null} if none has run yet. */
    public UpdateCheckResult lastResult() {
        return lastResult;
    }

    public String currentVersion() {
        return currentVersion;
    }

    /** Logger failed provider checks are reported to - {@link UpdateNotifier} logs through it too. */
    Logger logger() {
        return logger;
    }

    public static final class Builder {
        private final List<UpdateProvider> providers = new ArrayList<>();
        private final String currentVersion;
        private final String userAgent;
        private String minecraftVersion = null;
        private Set<String> acceptedTypes = Set.of("release");
        private Logger logger = Logger.getLogger("UpdaterAPI");

        private Builder(String currentVersion, String userAgent) {
            this.currentVersion = currentVersion;
            // userAgent is kept only on the builder and is not passed on to the built UpdaterAPI.
            this.userAgent = userAgent;
        }

        /** Adds a provider - providers are queried in insertion order, the newest version wins. */
        public Builder addProvider(UpdateProvider provider) {
            this.providers.add(provider);
            return this;
        }

        /** Game version to match (e.g. {@code "1.21.4"}), passed on to the providers. */
        public Builder minecraftVersion(String minecraftVersion) {
            this.minecraftVersion = minecraftVersion;
            return this;
        }

        /** Release types to accept (e.g. {@code "release"}, {@code "beta"}). */
        public Builder acceptedTypes(Set<String> acceptedTypes) {
            this.acceptedTypes = acceptedTypes;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public String userAgent() {
            return userAgent;
        }

        public UpdaterAPI build() {
            // Refused so that a check with nothing to query fails at construction rather than
            // silently finding nothing.
            if (providers.isEmpty()) {
                throw new IllegalStateException("at least one UpdateProvider must be added");
            }
            return new UpdaterAPI(this);
        }
    }
}
