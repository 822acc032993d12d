package me.fennoto.justlogs.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Asks the project's release page for the latest version and remembers it when it is newer than
 * the running one.
 *
 * <p>The page is the repository's {@code releases/latest} API answer, a JSON object with
 * {@code tag_name} and {@code html_url}. The system property {@code justlogs.update-url} points
 * the check at another page of the same form.
 */
public final class UpdateChecker {

    /** The leading numeric parts of a version or tag: "v1.4.2-beta" reads as 1.4.2. */
    private static final Pattern NUMERIC = Pattern.compile("^v?(\\d+(?:\\.\\d+)*)");
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final String version;
    private final Logger log;
    private final String page;

    /** Version and url together, so a reader never sees one check's version with another's url. */
    private record Release(String version, String url) {
    }

    private volatile @Nullable Release newer;

    /**
     * @param version the running plugin version
     * @param log     logger for the one line about a newer version and for failures
     */
    public UpdateChecker(String version, Logger log) {
        this.version = version;
        this.log = log;
        this.page = System.getProperty("justlogs.update-url", apiPage(Banner.REPO));
    }

    /**
     * One request to the release page. A newer version is kept with its url and logged once; any
     * failure is logged at fine level and keeps what the last successful check found.
     */
    public void check() {
        try {
            // A malformed justlogs.update-url fails here, as a failed check.
            HttpRequest request = HttpRequest.newBuilder(URI.create(page))
                    .timeout(TIMEOUT)
                    .header("Accept", "application/json")
                    .header("User-Agent", "JustLogs/" + version)
                    .GET()
                    .build();
            HttpResponse<String> response;
            try (HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(TIMEOUT)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build()) {
                response = client.send(request, HttpResponse.BodyHandlers.ofString());
            }
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode());
            }
            JsonObject release = JsonParser.parseString(response.body()).getAsJsonObject();
            String latest = release.get("tag_name").getAsString();
            // The version is shown without the tag's "v".
            if (latest.startsWith("v")) {
                latest = latest.substring(1);
            }
            if (compare(latest, version) <= 0) {
                return;
            }
            JsonElement htmlUrl = release.get("html_url");
            String url = htmlUrl == null || htmlUrl.isJsonNull() ? Banner.REPO : htmlUrl.getAsString();
            Release found = new Release(latest, url);
            // Logged only when the answer changes, so the 12-hourly checks do not repeat the line.
            if (!found.equals(newer)) {
                log.info("JustLogs " + latest + " is available (running " + version + "): " + url);
            }
            newer = found;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException e) {
            // Gson's parse errors, a missing tag_name and a tag without numbers all land here.
            log.log(Level.FINE, "Update check against " + page + " failed: " + e);
        }
    }

    /** The newer version the last successful check found, or null. */
    public @Nullable String newerVersion() {
        Release r = newer;
        return r == null ? null : r.version();
    }

    /** The release page of {@link #newerVersion()}, or null. */
    public @Nullable String url() {
        Release r = newer;
        return r == null ? null : r.url();
    }

    /**
     * The repository's API answer for its latest release: https://host/owner/name becomes
     * https://host/api/v1/repos/owner/name/releases/latest.
     */
    private static String apiPage(String repo) {
        URI uri = URI.create(repo);
        return uri.getScheme() + "://" + uri.getAuthority() + "/api/v1/repos" + uri.getPath() + "/releases/latest";
    }

    /**
     * Compares the numeric parts one by one, a missing part counting as 0, so 1.10 is newer than
     * 1.9 and 1.2 equals 1.2.0. Text after the numbers is ignored.
     *
     * @throws IllegalArgumentException when either side does not start with a number
     */
    static int compare(String a, String b) {
        long[] x = parts(a);
        long[] y = parts(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long[] parts(String version) {
        Matcher m = NUMERIC.matcher(version.strip());
        if (!m.find()) {
            throw new IllegalArgumentException("not a version: " + version);
        }
        String[] text = m.group(1).split("\\.");
        long[] out = new long[text.length];
        for (int i = 0; i < text.length; i++) {
            // Parts longer than a long are not versions anyone releases; parseLong throws on them.
            out[i] = Long.parseLong(text[i]);
        }
        return out;
    }
}
