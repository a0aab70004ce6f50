/*
 * Thin static wrappers over android.util.Log at debug, verbose, warning and error levels.
 * Overloads without a tag use the fixed tag "CC". Overloads that take a method name build the
 * message through join, and String.valueOf turns a null message into the text "null".
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * Application log. Messages go to logcat under the caller's tag; the method name, when given,
 * prefixes the message.
 */
public final class CCLogger {

    private static final String DEFAULT_TAG = "CC";

    private CCLogger() {
    }

    private static String join(String method, String message) {
        // A null or empty method gives just the message: join(null, "x") is "x", and join("run",
        // "x") is "run: x".
        if (method == null || method.length() == 0) {
            return String.valueOf(message);
        }
        return method + ": " + message;
    }

    public static void log(String message) {
        Log.d(DEFAULT_TAG, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void log(String tag, String method, String message) {
        Log.d(tag, join(method, message));
    }

    public static void verbose(String tag, String method, String message) {
        Log.v(tag, join(method, message));
    }

    public static void warn(String message) {
        Log.w(DEFAULT_TAG, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void warn(String tag, String method, String message) {
        Log.w(tag, join(method, message));
    }

    public static void error(String message) {
        Log.e(DEFAULT_TAG, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String method, String message) {
        Log.e(tag, join(method, message));
    }

    /** Logs under the class's simple name. */
    public static void error(Class<?> source, String method, String message) {
        Log.e(source.getSimpleName(), join(method, message));
    }

    public static void error(String tag, String method, String message, Throwable throwable) {
        // Log.e appends the throwable's stack trace after the joined message.
        Log.e(tag, join(method, message), throwable);
    }
}
