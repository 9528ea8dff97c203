/*
 * Unit tests for AppReleasePolicy.notice. They check version order part by part, and that a body,
 * version or URL that breaks a rule gives null.
 */
package com.dalvetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AppReleasePolicyTest {

    private static String release(String version, String url) {
        // The body is built by concatenation, so the values passed in must not contain quotes.
        return "{\"version\": \"" + version + "\", \"download_url\": \"" + url + "\"}";
    }

    @Test
    public void comparesDottedVersionsPartByPartAsNumbers() {
        assertEquals("0.4.11", AppReleasePolicy.notice("0.4.10", release("0.4.11", "https://d.example/a.apk")).version);
        // 10 beats 4 as a number, although "10" sorts before "4" as text.
        assertEquals("0.10.0", AppReleasePolicy.notice("0.4.10", release("0.10.0", "https://d.example/a.apk")).version);
        assertNull(AppReleasePolicy.notice("0.4.10", release("0.4.9", "https://d.example/a.apk")));
        // The extra trailing zero compares equal, and equal gives no notice.
        assertNull(AppReleasePolicy.notice("0.4.10", release("0.4.10.0", "https://d.example/a.apk")));
    }

    @Test
    public void refusesMalformedBodiesVersionsAndUrls() {
        assertNull(AppReleasePolicy.notice("0.4.10", "not json"));
        // The missing download_url makes getString throw JSONException, which notice turns into
        // null.
        assertNull(AppReleasePolicy.notice("0.4.10", "{\"version\": \"0.5.0\"}"));
        assertNull(AppReleasePolicy.notice("0.4.10", release("0.5.0-beta", "https://d.example/a.apk")));
        assertNull(AppReleasePolicy.notice("0.4.10", release("0.5.0", "http://d.example/a.apk")));
        assertNull(AppReleasePolicy.notice("0.4.10", release("0.5.0", "https:///a.apk")));
        // The space makes the URI unparseable; the URISyntaxException gives null.
        assertNull(AppReleasePolicy.notice("0.4.10", release("0.5.0", "https://d.example/a b.apk")));
    }
}
