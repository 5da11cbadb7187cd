/*
 * Lists up to 25 files of one CurseForge project, with the API key sent as a header. It returns
 * the file whose display name sorts highest under Versions.compare, among files whose release type
 * is accepted and whose game versions include the server's version. Each file's numeric
 * releaseType is mapped to a type string, and extractSha1 pulls its SHA-1 from the hash list. The
 * result names a hash algorithm only when a hash was found.
 */
package de.garberel.lightVision.libs.updaterapi.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.garberel.lightVision.libs.updaterapi.UpdateProvider;
import de.garberel.lightVision.libs.updaterapi.UpdateVersion;
import de.garberel.lightVision.libs.updaterapi.Versions;
import de.garberel.lightVision.libs.updaterapi.internal.Http;

import java.util.Map;
import java.util.Set;

/**
 * Looks for plugin files on CurseForge via the v1 REST API. Requires an API key, which is sent in
 * the {@code x-api-key} header. Without a key {@link #isEnabled()} returns {@code false} and the
 * provider is skipped.
 */
public final class CurseForgeProvider implements UpdateProvider {

    private final long modId;
    private final String apiKey;
    private final String userAgent;

    public CurseForgeProvider(long modId, String apiKey, String userAgent) {
        this.modId = modId;
        this.apiKey = apiKey;
        this.userAgent = userAgent;
    }

    @Override
    public String name() {
        return "CurseForge";
    }

    @Override
    public boolean isEnabled() {
        // A blank key such as three spaces counts as absent, just like null.
        return apiKey != null && !apiKey.isBlank();
    }

    @Override
    public UpdateVersion fetchLatest(String minecraftVersion, Set<String> acceptedTypes) throws Exception {
        // Checked again here so that a direct call without a key returns null before any request
        // is made.
        if (!isEnabled()) return null;

        JsonObject response = Http.getJson(
                "https://api.curseforge.com/v1/mods/" + modId + "/files?pageSize=25",
                userAgent, Map.of("x-api-key", apiKey)).getAsJsonObject();
        JsonArray data = response.getAsJsonArray("data");
        // A response without a data array yields no update rather than an error.
        if (data == null) return null;

        UpdateVersion best = null;
        for (JsonElement el : data) {
            JsonObject f = el.getAsJsonObject();
            // A missing releaseType is treated as 1: 2 gives beta, 3 gives alpha, and 1 or any
            // other number gives release.
            int releaseType = f.has("releaseType") ? f.get("releaseType").getAsInt() : 1;
            String type = switch (releaseType) {
                case 2 -> "beta";
                case 3 -> "alpha";
                default -> "release";
            };
            if (!acceptedTypes.contains(type)) continue;
            // A null minecraftVersion turns the game version filter off completely.
            if (minecraftVersion != null && !supportsGameVersion(f, minecraftVersion)) continue;

            String downloadUrl = Http.optString(f, "downloadUrl", null);
            String fileName = Http.optString(f, "fileName", null);
            // fileName is passed as the fallback for displayName, and displayName is the value
            // that becomes the version number compared below.
            String displayName = Http.optString(f, "displayName", fileName);
            if (downloadUrl == null || fileName == null || displayName == null) continue;

            String sha1 = extractSha1(f);
            long size = f.has("fileLength") ? f.get("fileLength").getAsLong() : -1L;

            UpdateVersion candidate = new UpdateVersion(displayName, fileName, downloadUrl,
                    sha1, sha1 != null ? "SHA-1" : null, size, name());
            // Every file on the page is checked and the highest-sorting one is kept, and on a tie
            // the earlier file stays.
            if (best == null || Versions.compare(candidate.versionNumber(), best.versionNumber()) > 0) {
                best = candidate;
            }
        }
        return best;
    }

    private static boolean supportsGameVersion(JsonObject f, String serverMc) {
        JsonArray versions = f.getAsJsonArray("gameVersions");
        if (versions == null) return true; // no info → don't reject
        for (JsonElement g : versions) {
            // Only an exact match ignoring case counts, so a server on 1.20.4 does not match a
            // file that lists only 1.20.
            if (g.getAsString().equalsIgnoreCase(serverMc)) return true;
        }
        return false;
    }

    /**
     * CurseForge lists hashes as [{ "value": ..., "algo": ... }]; algo 1 is SHA-1.
     */
    private static String extractSha1(JsonObject f) {
        JsonArray hashes = f.getAsJsonArray("hashes");
        if (hashes == null) return null;
        for (JsonElement h : hashes) {
            JsonObject o = h.getAsJsonObject();
            // Entries without an algo field are skipped, and the first entry whose algo is 1
            // supplies the hash.
            if (!o.has("algo")) continue;
            if (o.get("algo").getAsInt() == 1) {
                return Http.optString(o, "value", null);
            }
        }
        return null;
    }
}
