package de.garberel.lightVision.libs.updaterapi.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.garberel.lightVision.libs.updaterapi.UpdateProvider;
import de.garberel.lightVision.libs.updaterapi.UpdateVersion;
import de.garberel.lightVision.libs.updaterapi.Versions;
import de.garberel.lightVision.libs.updaterapi.internal.Http;

import java.util.Locale;
import java.util.Set;

/**
 * Looks for plugin versions on Modrinth. Per version, the primary file (or else the first file) is
 * picked, and its SHA-512 is taken directly from the Modrinth response.
 *
 * <p>{@link #SERVER_LOADERS} and {@link #PROXY_LOADERS} are ready-made loader sets for
 * {@link Builder#loaders(Set)}.
 */
public final class ModrinthProvider implements UpdateProvider {
    /** Loaders that serve regular server software rather than being a proxy in front of one. */
    public static final Set<String> SERVER_LOADERS
            = Set.of("paper", "bukkit", "spigot", "folia", "purpur");

    /** Loaders that are a proxy rather than a regular server software. */
    public static final Set<String> PROXY_LOADERS
            = Set.of("bungeecord", "velocity", "waterfall");

    private final String projectId;
    private final String userAgent;
    private final boolean requireMatchingGameVersion;
    private final boolean requireHash;
    /**
     * Loaders from the response are lowercased before lookup, so set entries that contain capitals
     * never match.
     */
    private final Set<String> acceptedLoaders;

    /**
     * Also requires a SHA-512 hash and one of SERVER_LOADERS, through the builder defaults.
     */
    public ModrinthProvider(String projectId, String userAgent) {
        this(projectId, userAgent, true);
    }

    public ModrinthProvider(String projectId, String userAgent, boolean requireMatchingGameVersion) {
        this(builder(projectId).userAgent(userAgent).requireMatchingGameVersion(requireMatchingGameVersion));
    }

    private ModrinthProvider(Builder builder) {
        this.projectId = builder.projectId;
        this.userAgent = builder.userAgent;
        this.requireMatchingGameVersion = builder.requireMatchingGameVersion;
        this.requireHash = builder.requireHash;
        // The copy cannot be changed, and later changes to the caller's set do not reach the
        // provider. A null entry throws here.
        this.acceptedLoaders = Set.copyOf(builder.loaders);
    }

    public static Builder builder(String projectId) {
        return new Builder(projectId);
    }

    public static final class Builder {
        private final String projectId;
        private String userAgent = "updater-api";
        private boolean requireMatchingGameVersion = true;
        private boolean requireHash = true;
        /**
         * Server loaders are the default, so proxy plugins need loaders(PROXY_LOADERS).
         */
        private Set<String> loaders = SERVER_LOADERS;

        private Builder(String projectId) { this.projectId = projectId; }

        public Builder userAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Builder requireMatchingGameVersion(boolean v) { this.requireMatchingGameVersion = v; return this; }
        /**
         * Whether versions whose file has no SHA-512 hash are skipped. Defaults to {@code true}.
         */
        public Builder requireHash(boolean v) { this.requireHash = v; return this; }
        /**
         * The set is copied at once, so a null set or a null entry fails here instead of at
         * build().
         */
        public Builder loaders(Set<String> loaders) { this.loaders = Set.copyOf(loaders); return this; }
        public ModrinthProvider build() { return new ModrinthProvider(this); }
    }

    @Override
    public String name() {
        return "Modrinth";
    }

    @Override
    public UpdateVersion fetchLatest(String minecraftVersion, Set<String> acceptedTypes) throws Exception {
        // Returns every version of the project; filtering happens in pickBest.
        JsonArray versions = Http.getJson(
                "https://api.modrinth.com/v2/project/" + projectId + "/version",
                userAgent, null).getAsJsonArray();
        return pickBest(versions, minecraftVersion, acceptedTypes);
    }

    /**
     * Works on an array that is already parsed and makes no request. Returns null when no version
     * passes.
     */
    UpdateVersion pickBest(JsonArray versions, String minecraftVersion, Set<String> acceptedTypes) {
        UpdateVersion best = null;
        for (JsonElement el : versions) {
            // Entries that are not objects are skipped instead of ending the search.
            if (!el.isJsonObject()) continue;
            JsonObject v = el.getAsJsonObject();
            // A missing version_type counts as "release". The value is lowercased before lookup.
            String type = Http.optString(v, "version_type", "release").toLowerCase(Locale.ROOT);
            if (!acceptedTypes.contains(type)) continue;

            // A version without a loaders list is rejected.
            if (!hasAcceptedLoader(v)) continue;
            // With a null server version this check passes, and a version without game_versions
            // fails it. Unlike CurseForge, missing game information rejects the version.
            if (requireMatchingGameVersion && !supportsGameVersion(v, minecraftVersion)) continue;

            JsonArray files = v.getAsJsonArray("files");
            // primaryFile reads index 0, so the list must not be empty when it is called.
            if (files == null || files.isEmpty()) continue;
            JsonObject file = primaryFile(files);
            if (file == null) continue;
            JsonObject hashes = file.getAsJsonObject("hashes");
            String sha512 = hashes == null ? null : Http.optString(hashes, "sha512", null);
            // Versions without a hash are skipped when one is required.
            if (requireHash && (sha512 == null || sha512.isEmpty())) continue;

            String versionNumber = Http.optString(v, "version_number", null);
            String downloadUrl = Http.optString(file, "url", null);
            String fileName = Http.optString(file, "filename", null);
            // All three values are needed to build an UpdateVersion, so a version missing any of
            // them is skipped.
            if (versionNumber == null || downloadUrl == null || fileName == null) continue;
            UpdateVersion candidate = new UpdateVersion(versionNumber, fileName, downloadUrl,
                    sha512, sha512 != null ? "SHA-512" : null,
                    file.has("size") ? file.get("size").getAsLong() : -1L, name());
            // The highest version number wins, whatever order Modrinth lists the versions in.
            if (best == null || Versions.compare(candidate.versionNumber(), best.versionNumber()) > 0) {
                // On a tie, the version listed earlier stays.
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Callers must pass a list that is not empty. When several files are marked primary, the first
     * one wins.
     */
    private static JsonObject primaryFile(JsonArray files) {
        // Prefer the file marked primary; otherwise fall back to the first listed one.
        for (JsonElement f : files) {
            JsonObject o = f.getAsJsonObject();
            if (o.has("primary") && o.get("primary").getAsBoolean()) return o;
        }
        return files.get(0).getAsJsonObject();
    }

    private boolean hasAcceptedLoader(JsonObject v) {
        JsonArray loaders = v.getAsJsonArray("loaders");
        if (loaders == null) return false;
        for (JsonElement l : loaders) {
            if (acceptedLoaders.contains(l.getAsString().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private static boolean supportsGameVersion(JsonObject v, String serverMc) {
        if (serverMc == null) return true;
        JsonArray gameVersions = v.getAsJsonArray("game_versions");
        if (gameVersions == null) return false;
        for (JsonElement g : gameVersions) {
            if (g.getAsString().equalsIgnoreCase(serverMc)) return true;
        }
        return false;
    }
}
