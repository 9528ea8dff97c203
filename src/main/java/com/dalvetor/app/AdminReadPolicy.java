/*
 * Holds the input checks for admin reads. Each check fails with a Failure whose code string is
 * what callers see. A request id must match BinderPolicy.REQUEST_ID or fail as invalid_filter. A
 * reply envelope fails as invalid_response.
 */
package com.dalvetor.app;

public final class AdminReadPolicy {
    public static final class Failure extends RuntimeException {
        public final String code;

        public Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    public static String requestId(String value) {
        if (!value.matches(BinderPolicy.REQUEST_ID)) throw new Failure("invalid_filter");
        return value;
    }

    /** A 200 answer must be one JSON object within NativePhotoPolicy.MAX_JSON_BYTES. */
    public static void validateJsonEnvelope(String json) {
        if (json.length() > NativePhotoPolicy.MAX_JSON_BYTES || !json.trim().startsWith("{")) {
            throw new Failure("invalid_response");
        }
    }
}
