/*
 * Reads the first page, up to 25 versions, of one Hangar project and returns the version whose
 * name sorts highest under Versions.compare, among versions whose channel is accepted and which
 * offer a Paper download. Each version's channel name, in lowercase, serves as its type. The
 * download URL falls back to the external URL, and the file name, SHA-256 and size come from the
 * Paper entry's fileInfo when it is present.
 */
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
 * Looks for plugin versions on PaperMC Hangar. Only the Paper platform download is used; its
 * SHA-256 hash is passed on when Hangar reports one.
 */
public final class HangarProvider implements UpdateProvider {
    private final String author;
    private final String slug;
    private final String userAgent;

    public HangarProvider(String author, String slug, String userAgent) {
        this.author = author;
        this.slug = slug;
        this.userAgent = userAgent;
    }

    @Override
    public String name() {
        return "Hangar";
    }

    @Override
    public UpdateVersion fetchLatest(String minecraftVersion, Set<String> acceptedTypes) throws Exception {
        JsonObject page = Http.getJson(
                "https://hangar.papermc.io/api/v1/projects/" + author + "/" + slug + "/versions?limit=25&offset=0",
                userAgent, null).getAsJsonObject();
        JsonArray result = page.getAsJsonArray("result");
        // A page without a result array yields no update rather than an error.
        if (result == null) return null;

        UpdateVersion best = null;
        for (JsonElement el : result) {
            JsonObject v = el.getAsJsonObject();
            // A version without a channel, or a channel without a name, counts as release, and a
            // channel named Beta becomes beta, so acceptedTypes must hold lowercase names.
            String channel = optChannelName(v).toLowerCase(Locale.ROOT);
            if (!acceptedTypes.contains(channel)) continue;

            // Versions without a PAPER download are skipped.
            JsonObject downloads = v.getAsJsonObject("downloads");
            if (downloads == null) continue;
            JsonObject paper = downloads.getAsJsonObject("PAPER");
            if (paper == null) continue;

            String downloadUrl = Http.optString(paper, "downloadUrl", null);
            if (downloadUrl == null) {
                // Externally hosted files only carry an external URL.
                downloadUrl = Http.optString(paper, "externalUrl", null);
            }
            String fileName = null;
            String sha256 = null;
            JsonObject fileInfo = paper.getAsJsonObject("fileInfo");
            if (fileInfo != null) {
                fileName = Http.optString(fileInfo, "name", null);
                sha256 = Http.optString(fileInfo, "sha256Hash", null);
            }
            // Size is -1 when fileInfo or its sizeBytes is missing.
            long size = fileInfo != null && fileInfo.has("sizeBytes") ? fileInfo.get("sizeBytes").getAsLong() : -1L;
            String versionNumber = Http.optString(v, "name", null);
            // Checked only after both URL sources were tried, so only a version with neither is
            // skipped here.
            if (versionNumber == null || downloadUrl == null) continue;
            // Builds a name when Hangar gives none: slug MyPlugin and version 2.1.0 give
            // MyPlugin-2.1.0.jar.
            if (fileName == null) fileName = slug + "-" + versionNumber + ".jar";

            UpdateVersion candidate = new UpdateVersion(versionNumber, fileName, downloadUrl,
                    sha256, sha256 != null ? "SHA-256" : null, size, name());
            // Every listed version is compared, and on a tie the earlier one stays.
            if (best == null || Versions.compare(candidate.versionNumber(), best.versionNumber()) > 0) {
                best = candidate;
            }
        }
        return best;
    }

    private static String optChannelName(JsonObject v) {
        JsonObject channel = v.getAsJsonObject("channel");
        if (channel == null) return "release";
        return Http.optString(channel, "name", "release");
    }
}
