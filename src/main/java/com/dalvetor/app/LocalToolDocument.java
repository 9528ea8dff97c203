package com.dalvetor.app;

/** The app's own documents: Capacitor's local origin, and its account page. */
public final class LocalToolDocument {
    private static final String ORIGIN = "https://localhost";

    public static boolean accepts(String url) {
        return url != null && (url.equals(ORIGIN) || url.startsWith(ORIGIN + "/"));
    }

    public static boolean acceptsAccountPage(String url) {
        return url != null && url.matches("https://localhost/account/?([?#].*)?");
    }
}
