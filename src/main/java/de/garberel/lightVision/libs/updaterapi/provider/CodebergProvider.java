/*
 * Asks a Gitea-compatible server for the release list of one repository and returns the first
 * release that is not a draft, fits the prerelease setting and accepted types, has a tag, and
 * offers a .jar asset with a download URL. fetchLatest walks the releases in the order the API
 * returns them and hands each asset list to pickAsset, which filters by name and keeps the
 * shortest match. The tag, minus any leading v, becomes the version number.
 */
package de.garberel.lightVision.libs.updaterapi.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.garberel.lightVision.libs.updaterapi.UpdateProvider;
import de.garberel.lightVision.libs.updaterapi.UpdateVersion;
import de.garberel.lightVision.libs.updaterapi.internal.Http;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Looks for plugin releases on Codeberg, or any other Gitea instance given by its base URL, through
 * the Gitea REST API. No checksum is passed on for the release assets.
 */
public final class CodebergProvider implements UpdateProvider {
    /**
     * Matches any name ending in .jar in any letter case, and every asset must pass it before the
     * name filter is applied.
     */
    private static final Pattern JAR = Pattern.compile(".*\\.jar$", Pattern.CASE_INSENSITIVE);
    /**
     * Used only when no assetNamePattern is given, and rejects names such as plugin-sources.jar,
     * plugin-javadoc.jar, plugin-test.jar and plugin-tests.jar.
     */
    private static final Pattern SIDE_ARTIFACT =
            Pattern.compile(".*-(sources|javadoc|tests?)\\.jar$", Pattern.CASE_INSENSITIVE);

    private static final String DEFAULT_BASE_URL = "https://codeberg.org";

    private final String baseUrl;
    private final String owner;
    private final String repo;
    private final String userAgent;
    private final boolean includePrereleases;
    /**
     * When non-null it replaces the side-artifact check, and because matches() is used it must
     * match the whole file name.
     */
    private final Pattern assetNamePattern;

    public CodebergProvider(String owner, String repo, String userAgent) {
        this(DEFAULT_BASE_URL, owner, repo, userAgent, false);
    }

    public CodebergProvider(String baseUrl, String owner, String repo, String userAgent, boolean includePrereleases) {
        this(baseUrl, owner, repo, userAgent, includePrereleases, null);
    }

    public CodebergProvider(String baseUrl, String owner, String repo, String userAgent,
                            boolean includePrereleases, Pattern assetNamePattern) {
        this.baseUrl = baseUrl;
        this.owner = owner;
        this.repo = repo;
        this.userAgent = userAgent;
        this.includePrereleases = includePrereleases;
        this.assetNamePattern = assetNamePattern;
    }

    @Override
    public String name() {
        // Only the exact default string is labelled Codeberg, so even the same host written with a
        // trailing slash is shown as a Gitea instance.
        return baseUrl.equals(DEFAULT_BASE_URL) ? "Codeberg" : "Gitea (" + baseUrl + ")";
    }

    @Override
    public UpdateVersion fetchLatest(String minecraftVersion, Set<String> acceptedTypes) throws Exception {
        // Only the first 15 releases are requested, and the URL is joined by plain concatenation,
        // so baseUrl, owner and repo are used exactly as given.
        JsonArray releases = Http.getJson(
                baseUrl + "/api/v1/repos/" + owner + "/" + repo + "/releases?limit=15",
                userAgent, null).getAsJsonArray();

        for (JsonElement el : releases) {
            JsonObject r = el.getAsJsonObject();
            // A missing draft or prerelease field counts as false.
            boolean draft = r.has("draft") && r.get("draft").getAsBoolean();
            boolean prerelease = r.has("prerelease") && r.get("prerelease").getAsBoolean();
            if (draft) continue;
            if (prerelease && !includePrereleases) continue;

            // Prereleases map to beta and all others to release, so a prerelease is still skipped
            // when acceptedTypes is {release}, even with includePrereleases set.
            String type = prerelease ? "beta" : "release";
            if (!acceptedTypes.contains(type)) continue;

            String tag = Http.optString(r, "tag_name", null);
            if (tag == null) continue;
            JsonArray assets = r.getAsJsonArray("assets");
            if (assets == null) continue;

            JsonObject asset = pickAsset(assets);
            if (asset == null) continue;
            String fileName = Http.optString(asset, "name", null);
            String downloadUrl = Http.optString(asset, "browser_download_url", null);
            if (downloadUrl == null) continue;
            long size = asset.has("size") ? asset.get("size").getAsLong() : -1L;
            // The first release that passes every check is returned and later ones are never
            // compared, and size is -1 when the asset omits it.
            return new UpdateVersion(normalizeTag(tag), fileName, downloadUrl, size, name());
        }
        return null;
    }

    private JsonObject pickAsset(JsonArray assets) {
        JsonObject bestAsset = null;
        String bestName = null;
        for (JsonElement a : assets) {
            JsonObject asset = a.getAsJsonObject();
            String fileName = Http.optString(asset, "name", null);
            if (fileName == null || !JAR.matcher(fileName).matches()) continue;
            boolean nameOk = assetNamePattern != null
                    ? assetNamePattern.matcher(fileName).matches()
                    : !SIDE_ARTIFACT.matcher(fileName).matches();
            if (!nameOk) continue;
            // Shortest matching name wins.
            if (bestName == null || fileName.length() < bestName.length()) {
                // Example: among plugin-1.0.jar, plugin-1.0-all.jar and plugin-1.0-sources.jar,
                // the sources jar fails the side-artifact check and the 14-character name beats
                // the 18-character one. On equal length the earlier asset stays, because the
                // comparison is strict.
                bestAsset = asset;
                bestName = fileName;
            }
        }
        return bestAsset;
    }

    private static String normalizeTag(String tag) {
        // Only a leading v or V is removed, so v1.4.0 and V1.4.0 both become 1.4.0 and 1.4.0 is
        // returned as it is.
        return tag.toLowerCase(Locale.ROOT).startsWith("v") ? tag.substring(1) : tag;
    }
}
