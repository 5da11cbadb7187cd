package de.garberel.lightVision.libs.updaterapi;

/**
 * A release offered by an update source.
 *
 * @param versionNumber release version string (e.g. {@code "2.2.1"})
 * @param fileName      asset filename as reported by the source
 * @param downloadUrl   download URL of the asset
 * @param hash          expected file digest as hex, or {@code null} if the source publishes none
 * @param hashAlgorithm digest algorithm of {@link #hash} (e.g. {@code "sha-256"}), or {@code null}
 * @param fileSize      asset size in bytes as reported by the source
 * @param sourceName    name of the source that reported this version
 */
public record UpdateVersion(
        String versionNumber,
        String fileName,
        String downloadUrl,
        String hash,
        String hashAlgorithm,
        long fileSize,
        String sourceName
) {
    /** Convenience constructor for sources that publish no digest. */
    public UpdateVersion(String versionNumber, String fileName, String downloadUrl, long fileSize, String sourceName) {
        // Both hash fields are null, so hasHash is false and AutoUpdater always downloads such a
        // version again.
        this(versionNumber, fileName, downloadUrl, null, null, fileSize, sourceName);
    }

    /** True when this version carries both a digest and its algorithm. */
    public boolean hasHash() {
        // A digest without its algorithm cannot be verified, so both are required.
        return hash != null && !hash.isBlank() && hashAlgorithm != null && !hashAlgorithm.isBlank();
    }
}
