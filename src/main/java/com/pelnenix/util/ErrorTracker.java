package com.pelnenix.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a short trail of breadcrumbs (recent navigation) and logs handled exceptions with it, so a
 * logged error shows what led to it. Unhandled crashes are kept by CrashReporter.
 */
public final class ErrorTracker {

    private static final String TAG = ErrorTracker.class.getSimpleName();
    private static final int MAX_BREADCRUMBS = 20;
    private static final List<String> breadcrumbs = new ArrayList<String>();

    private ErrorTracker() {
    }

    public static synchronized void leaveBreadcrumb(String breadcrumb) {
        breadcrumbs.add(breadcrumb);
        if (breadcrumbs.size() > MAX_BREADCRUMBS) {
            breadcrumbs.remove(0);
        }
    }

    public static void leaveUrlBreadcrumb(String url) {
        leaveBreadcrumb("url: " + url);
    }

    static synchronized List<String> getBreadcrumbs() {
        return new ArrayList<String>(breadcrumbs);
    }

    public static void logSilentException(Class<?> source, Throwable throwable) {
        logSilentException(source, null, throwable);
    }

    public static void logSilentException(Class<?> source, String label, Throwable throwable) {
        CCLogger.error(TAG, String.valueOf(source != null ? source.getSimpleName() : null),
                (label != null ? label + " " : "") + "breadcrumbs=" + getBreadcrumbs(), throwable);
    }
}
