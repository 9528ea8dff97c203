/*
 * Decides whether a release description, given as a JSON body, earns an update notice. notice
 * parses the body, requires an https URL with a host, and asks compare whether the offered version
 * is above the running one. A parse, URI or version failure returns null rather than throwing.
 */
package com.dalvetor.app;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppReleasePolicy {
    public static final class Notice {
        public final String version;
        public final String downloadUrl;

        Notice(String version, String downloadUrl) {
            this.version = version;
            this.downloadUrl = downloadUrl;
        }
    }

    /**
     * Reads {"version": "1.2.3", "download_url": "https://..."}: a notice for a dotted version newer
     * than currentVersion with an https download URL, else null.
     */
    public static Notice notice(String currentVersion, String body) {
        try {
            JSONObject release = new JSONObject(body);
            String version = release.getString("version");
            URI download = new URI(release.getString("download_url"));
            // An https URL with no host, such as one written with three slashes, has a null host
            // and is refused here.
            if (!"https".equals(download.getScheme()) || download.getHost() == null) return null;
            // Only a strictly greater version yields a notice, so an equal version gives null too.
            return compare(version, currentVersion) > 0 ? new Notice(version, download.toString()) : null;
        } catch (JSONException | URISyntaxException | NumberFormatException error) {
            return null;
        }
    }

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    private static int compare(String a, String b) {
        String dotted = "\\d{1,9}(\\.\\d{1,9})*";
        // Only digits and dots pass, with 1 to 9 digits in a part, so parseInt cannot overflow. A
        // suffix such as -beta throws NumberFormatException, which notice turns into null.
        if (!a.matches(dotted) || !b.matches(dotted)) throw new NumberFormatException(a + " " + b);
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int difference = Integer.compare(
                    i < left.length ? Integer.parseInt(left[i]) : 0,
                    i < right.length ? Integer.parseInt(right[i]) : 0);
            if (difference != 0) return difference;
        }
        return 0;
    }
}
