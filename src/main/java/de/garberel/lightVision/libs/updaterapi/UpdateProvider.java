package de.garberel.lightVision.libs.updaterapi;

import java.util.Set;

/**
 * A single source of update information.
 *
 * <p>Implement this to add your own source (self-hosted update JSON, GitHub releases, etc.).
 */
public interface UpdateProvider {

    /** Human-readable source name, used in log output. */
    String name();

    /** Whether this source should be queried at all (e.g. "Modrinth/Hangar disabled in config"). */
    default boolean isEnabled() {
        return true;
    }

    /**
     * Fetches the latest matching version from this source.
     *
     * <p>May perform blocking network I/O - {@link UpdaterAPI#checkForUpdatesAsync} keeps it off
     * the server's main thread.
     *
     * @param minecraftVersion the game version to match, or {@code null} if none was configured
     * @param acceptedTypes    release types to accept (e.g. {@code "release"}, {@code "beta"})
     * @return the newest matching version, or {@code null} if nothing was found
     * @throws Exception on network/parse failures - the API logs this and asks the next provider
     */
    UpdateVersion fetchLatest(String minecraftVersion, Set<String> acceptedTypes) throws Exception;
}
