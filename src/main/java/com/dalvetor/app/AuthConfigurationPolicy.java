package com.dalvetor.app;

public final class AuthConfigurationPolicy {
    /** Why the publishable key cannot configure sign-in, or null when it can. */
    public static String reason(String publishableKey) {
        if (publishableKey == null || publishableKey.trim().isEmpty()) return "missing_publishable_key";
        return publishableKey.matches("pk_(test|live)_[A-Za-z0-9+/_-]+=*") ? null : "invalid_publishable_key";
    }

    /** An active session with both ids, and the expected session when one is expected. */
    public static boolean validSession(String sessionId, String userId, boolean active, String expectedSessionId) {
        return active && sessionId != null && !sessionId.isEmpty() && userId != null && !userId.isEmpty()
                && (expectedSessionId == null || expectedSessionId.equals(sessionId));
    }
}
