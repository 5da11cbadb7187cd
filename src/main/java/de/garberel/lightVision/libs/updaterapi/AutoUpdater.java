package de.garberel.lightVision.libs.updaterapi;

import de.garberel.lightVision.libs.updaterapi.internal.Downloader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Downloads the version found by {@link UpdaterAPI} into the server's update folder, under the
 * file name of the plugin's own jar, so that it is installed on the next server restart.
 *
 * <ol>
 *   <li><strong>The running jar is never touched.</strong> If the update folder resolves to the
 *       folder the running jar lives in, staging is refused.</li>
 *   <li><strong>Downloads go to a {@code .part} file first</strong> (see {@link Downloader}) and are
 *       only moved into place once the download reported success.</li>
 *   <li><strong>Nothing is downloaded twice</strong>: if the staged file already matches the
 *       published hash, it is left as it is.</li>
 * </ol>
 */
public final class AutoUpdater {

    /** What happened during one auto-update attempt. */
    public enum Status {
        /** Auto update switched off - not an error, not a download. */
        DISABLED,
        /** No newer version than the running one is available. */
        UP_TO_DATE,
        /** The exact file is already waiting - nothing is downloaded twice. */
        ALREADY_STAGED,
        /** Downloaded into the update folder. Takes effect with the next restart. */
        STAGED,
        /** No version information, no own jar, unwritable folder or failed download. */
        FAILED
    }

    /** The result of one auto-update attempt. */
    public record Result(Status status, String version, String detail) {}

    private final UpdaterAPI api;
    private final String userAgent;
    /** At most one staging may be in progress at a time. */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public AutoUpdater(UpdaterAPI api, String userAgent) {
        this.api = api;
        this.userAgent = userAgent;
    }

    /**
     * Stages a specific version into {@code updateFolder} under the name of {@code ownJar} -
     * e.g. from the {@link UpdateNotifier} callback or a {@code /update} command.
     */
    public Result stage(UpdateVersion version, File ownJar, File updateFolder) {
        // A second caller that arrives while a download runs gets FAILED at once instead of
        // waiting; the flag is cleared in finally so an exception cannot leave it stuck.
        if (!running.compareAndSet(false, true)) {
            return new Result(Status.FAILED, null, "a download is already in progress");
        }
        try {
            return doStage(version, ownJar, updateFolder);
        } finally {
            running.set(false);
        }
    }

    /**
     * Checks and stages - for callers that do not want to run the check themselves.
     */
    public Result checkAndStage(File ownJar, File updateFolder) {
        // Blocking network call on the calling thread; this must not run on the server's main
        // thread.
        UpdaterAPI.UpdateCheckResult check = api.checkForUpdates();
        if (!check.found()) {
            return new Result(Status.FAILED, null, "no version information available");
        }
        if (!check.updateAvailable()) {
            return new Result(Status.UP_TO_DATE, check.currentVersion(), null);
        }
        // Goes through stage so the single-download guard also applies to this path.
        return stage(check.best(), ownJar, updateFolder);
    }

    private Result doStage(UpdateVersion best, File ownJar, File updateFolder) {
        if (best == null) {
            return new Result(Status.FAILED, null, "no version information available (run the check first)");
        }
        // The target file name is taken from this jar, so without an existing jar there is nothing
        // to name the staged file after.
        if (ownJar == null || !ownJar.isFile()) {
            return new Result(Status.FAILED, best.versionNumber(), "could not locate this plugin's own jar file");
        }
        try {
            Path updates = updateFolder.toPath().toAbsolutePath().normalize();
            /*
             * The update folder may be given relative to the working directory, while the jar path
             * is absolute. Both are normalized before they are compared.
             */
            Path pluginsFolder = ownJar.getAbsoluteFile().toPath().normalize().getParent();
            // A null parent only happens for a jar at a filesystem root; in that case the
            // comparison is skipped.
            if (pluginsFolder != null && updates.equals(pluginsFolder)) {
                return new Result(Status.FAILED, best.versionNumber(),
                        "the update folder resolves to the plugins folder itself - check settings.update-folder in bukkit.yml; refusing to overwrite the running jar");
            }
            Files.createDirectories(updates);
            Path target = updates.resolve(ownJar.getName());
            // Without a published hash an existing target cannot be proven current, so it is
            // downloaded again and replaced.
            if (Files.exists(target) && best.hasHash()
                    && best.hash().equalsIgnoreCase(Downloader.hashOf(target, best.hashAlgorithm()))) {
                return new Result(Status.ALREADY_STAGED, best.versionNumber(), target.toAbsolutePath().toString());
            }
            // Downloaded next to the target, renamed into place only after the download has succeeded.
            Path partial = updates.resolve(ownJar.getName() + ".part");
            // Clears a leftover from an earlier interrupted run so the download starts from an
            // empty file.
            Files.deleteIfExists(partial);
            try {
                Downloader.Outcome outcome = Downloader.download(best, partial, userAgent);
                if (!outcome.success()) {
                    return new Result(Status.FAILED, best.versionNumber(), outcome.detail());
                }
                // REPLACE_EXISTING overwrites an older staged jar; the move only happens after a
                // successful download, so a failure leaves any previous staged file intact.
                Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
                return new Result(Status.STAGED, best.versionNumber(), target.toAbsolutePath().toString());
            } finally {
                // After a successful move the part file no longer exists, so this only removes
                // remains of a failed or thrown download.
                Files.deleteIfExists(partial);
            }
        } catch (Exception e) {
            // Any I/O or hashing error becomes FAILED rather than propagating to the caller.
            return new Result(Status.FAILED, best.versionNumber(), String.valueOf(e));
        }
    }

    /**
     * Logs the result for the operator.
     */
    public void logResult(Result result, Logger logger, String pluginDisplayName) {
        switch (result.status()) {
            case STAGED -> {
                logger.warning("=====================================");
                logger.warning("Downloaded " + pluginDisplayName + " " + result.version() + ".");
                logger.warning("It will be installed on the next server restart.");
                logger.warning("=====================================");
            }
            case ALREADY_STAGED -> logger.info(pluginDisplayName + " " + result.version()
                    + " is already waiting in the update folder - restart to apply it.");
            case FAILED -> logger.log(Level.WARNING, "Auto-update failed: " + result.detail());
            // DISABLED and UP_TO_DATE are deliberately silent.
            default -> { /* no news, no message */ }
        }
    }
}
