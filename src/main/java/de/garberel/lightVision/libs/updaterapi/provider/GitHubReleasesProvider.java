/*
 * Fetches up to 15 releases of one GitHub repository and returns the first that is not a draft,
 * fits the prerelease setting and the accepted types, has a tag, and offers a .jar asset with a
 * download URL. For each release pickAsset picks one asset by name, and normalizeTag strips a
 * leading v from the tag to form the version number. Releases are taken in the order the API
 * returns them, and their version numbers are not compared.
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
 * Looks for plugin releases on GitHub and picks a .jar asset. Without an asset name pattern the
 * common side-artifacts (sources, javadoc, tests) are skipped. No checksum is passed on.
 */
public final class GitHubReleasesProvider implements UpdateProvider {
    private static final Pattern JAR = Pattern.compile(".*\\.jar$", Pattern.CASE_INSENSITIVE);
    /**
     * Used only without an assetNamePattern, and rejects names ending in -sources.jar,
     * -javadoc.jar, -test.jar or -tests.jar in any letter case.
     */
    private static final Pattern SIDE_ARTIFACT = Pattern.compile(".*-(sources|javadoc|tests?)\\.jar$", Pattern.CASE_INSENSITIVE);

    private final String owner;
    private final String repo;
    private final String userAgent;
    private final boolean includePrereleases;
    /**
     * When non-null it replaces the side-artifact check and must match the full file name.
     */
    private final Pattern assetNamePattern;

    public GitHubReleasesProvider(String owner, String repo, String userAgent) {
        this(owner, repo, userAgent, false);
    }

    public GitHubReleasesProvider(String owner, String repo, String userAgent, boolean includePrereleases) {
        this(owner, repo, userAgent, includePrereleases, null);
    }

    public GitHubReleasesProvider(String owner, String repo, String userAgent, boolean includePrereleases, Pattern assetNamePattern) {
        this.owner = owner;
        this.repo = repo;
        this.userAgent = userAgent;
        this.includePrereleases = includePrereleases;
        this.assetNamePattern = assetNamePattern;
    }

    @Override
    public String name() {
        return "GitHub";
    }

    @Override
    public UpdateVersion fetchLatest(String minecraftVersion, Set<String> acceptedTypes) throws Exception {
        // Several releases are fetched so that one without a matching .jar asset is skipped
        // instead of ending the search.
        JsonArray releases = Http.getJson(
                "https://api.github.com/repos/" + owner + "/" + repo + "/releases?per_page=15",
                userAgent, null).getAsJsonArray();
        for (JsonElement el : releases) {
            JsonObject r = el.getAsJsonObject();
            // A missing draft or prerelease field counts as false.
            boolean draft = r.has("draft") && r.get("draft").getAsBoolean();
            boolean prerelease = r.has("prerelease") && r.get("prerelease").getAsBoolean();
            if (draft) continue;
            if (prerelease && !includePrereleases) continue;

            // GitHub prereleases count as beta, so they also need beta in acceptedTypes in
            // addition to includePrereleases.
            String type = prerelease ? "beta" : "release";
            if (!acceptedTypes.contains(type)) continue;

            String tag = Http.optString(r, "tag_name", null);
            if (tag == null) continue;
            JsonArray assets = r.getAsJsonArray("assets");
            // A release whose JSON has no assets array is skipped in the same way as one without a
            // matching jar.
            if (assets == null) continue;

            JsonObject asset = pickAsset(assets);
            if (asset == null) continue;
            String fileName = Http.optString(asset, "name", null);
            String downloadUrl = Http.optString(asset, "browser_download_url", null);
            if (downloadUrl == null) continue;
            long size = asset.has("size") ? asset.get("size").getAsLong() : -1L;
            // The search ends at the first qualifying release, and size is -1 when the asset does
            // not report one.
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
            if (fileName == null) continue;
            // JAR is checked before the custom pattern, so no pattern can let in a file that is
            // not a .jar.
            if (!JAR.matcher(fileName).matches()) continue;
            boolean nameOk = assetNamePattern != null
                    ? assetNamePattern.matcher(fileName).matches()
                    : !SIDE_ARTIFACT.matcher(fileName).matches();
            if (!nameOk) continue;
            // Shortest matching name wins, so extra qualifiers like "-all" lose to the plain asset.
            if (bestName == null || fileName.length() < bestName.length()) {
                // On equal length the asset listed first is kept, because the comparison is
                // strict.
                bestAsset = asset;
                bestName = fileName;
            }
        }
        return bestAsset;
    }

    private static String normalizeTag(String tag) {
        // Only a leading v or V is dropped, so v2.0 and V2.0 both become 2.0.
        return tag.toLowerCase(Locale.ROOT).startsWith("v") ? tag.substring(1) : tag;
    }
}
