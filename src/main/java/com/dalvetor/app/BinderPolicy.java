/*
 * Holds the static checks for binder requests; each fails as invalid_request through fail. url
 * allows only POST to endpoints NativePhotoPolicy accepts. requestBody parses one JSON object and
 * passes its fields to NativePhotoPolicy.validate. backend prefixes every path, and timeoutMs
 * picks the call's time limit.
 */
package com.dalvetor.app;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class BinderPolicy {
    public static final String REQUEST_ID = "[A-Za-z0-9_-]{1,64}";

    public static final class Failure extends RuntimeException {
        public final String code;

        public Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    public static void fail() {
        throw new Failure("invalid_request");
    }

    /** Every backend URL the app builds: the system property dalvetor.backend, then the path. */
    public static String backend(String path) {
        // Without the property the built-in default host is used, and the path is appended
        // unchanged, so callers pass it with its leading slash.
        return System.getProperty("dalvetor.backend", "https://backend.example") + path;
    }

    public static String requestId(String value) {
        if (!value.matches(REQUEST_ID)) fail();
        return value;
    }

    public static String url(String method, String endpoint) {
        if (!"POST".equals(method) || !NativePhotoPolicy.endpoint(endpoint)) fail();
        return backend("/api/" + endpoint);
    }

    /** One JSON object within MAX_JSON_BYTES that NativePhotoPolicy accepts; its numbers reach it as BigDecimal. */
    public static void requestBody(String method, String endpoint, String body) {
        // The limit counts UTF-8 bytes, so multibyte text reaches it with fewer characters.
        if (body == null || body.getBytes(StandardCharsets.UTF_8).length > NativePhotoPolicy.MAX_JSON_BYTES) fail();
        Map<String, Object> args = new HashMap<>();
        try {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.get(key);
                // Going through toString keeps the number's written form: 7.5 stays fractional and
                // a large integer stays exact for the validator to judge.
                args.put(key, value instanceof Number ? new BigDecimal(value.toString()) : value);
            }
        } catch (JSONException error) {
            fail();
        }
        NativePhotoPolicy.validate(endpoint, args);
    }

    public static long timeoutMs(String endpoint) {
        // Uploads get 60 seconds; every other endpoint gets 12.
        return "images/upload".equals(endpoint) ? 60_000 : 12_000;
    }
}
