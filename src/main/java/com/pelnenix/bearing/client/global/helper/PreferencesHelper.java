/*
 * Static getters and setters over a single private preferences file, which is looked up through
 * the application context on every call. Every setter writes with commit, so it blocks the calling
 * thread until the write is done and ignores the returned success flag. Per-event values share one
 * key name and differ by the event oid appended to it. Each getter falls back to a fixed default
 * when its key is missing.
 */
package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * App-wide preferences kept in one SharedPreferences file. Per-event values are stored under
 * keys suffixed with the event oid.
 */
public final class PreferencesHelper {

    /**
     * Renaming this file name would leave every stored value behind in the old file.
     */
    private static final String PREFERENCES_NAME = "pelnenix_preferences";

    public static final String MAPS_READY = "maps_ready";

    private static final String KEY_APP_STARTUP_TASK_FINISHED = "app_startup_task_finished";
    private static final String KEY_SCREENSHOT_MODE = "screenshot_mode";
    private static final String KEY_APP_DB_VERSION = "app_db_version";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_RELOAD_PLAYER_PROGRESS = "reload_player_progress";
    private static final String KEY_INACTIVITY_TIMESTAMP = "inactivity_timestamp";

    private PreferencesHelper() {
    }

    private static SharedPreferences prefs() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String eventKey(String eventOid, String key) {
        // Example: key reload_player_progress and oid 42 give reload_player_progress_42; a null
        // oid gives the suffix null, which all such calls share.
        return key + "_" + eventOid;
    }

    public static boolean getIsAppStartupTaskFinished() {
        return prefs().getBoolean(KEY_APP_STARTUP_TASK_FINISHED, false);
    }

    public static void setIsAppStartupTaskFinished(boolean finished) {
        prefs().edit().putBoolean(KEY_APP_STARTUP_TASK_FINISHED, finished).commit();
    }

    public static boolean getIsScreenshotMode() {
        return prefs().getBoolean(KEY_SCREENSHOT_MODE, false);
    }

    public static void setIsScreenshotMode(boolean screenshotMode) {
        prefs().edit().putBoolean(KEY_SCREENSHOT_MODE, screenshotMode).commit();
    }

    /** The version of the app database schema last installed; 0 before the first install. */
    public static int getAppDbVersion() {
        return prefs().getInt(KEY_APP_DB_VERSION, 0);
    }

    public static void setAppDbVersion(int version) {
        prefs().edit().putInt(KEY_APP_DB_VERSION, version).commit();
    }


    public static void setPushToken(String token) {
        // A null token removes the key, as putString treats null like remove.
        prefs().edit().putString(KEY_PUSH_TOKEN, token).commit();
    }

    public static boolean getBooleanPreferenceForEvent(String eventOid, String key) {
        return prefs().getBoolean(eventKey(eventOid, key), false);
    }

    public static void setBooleanPreferenceForEvent(String eventOid, String key, boolean value) {
        prefs().edit().putBoolean(eventKey(eventOid, key), value).commit();
    }

    /** True until a reload of the event's player progress has been attempted. */
    public static boolean shouldReloadPlayerProgress(String eventOid) {
        // A missing key reads as true, so an event that was never set counts as needing a reload;
        // setting false for one oid leaves the others true.
        return prefs().getBoolean(eventKey(eventOid, KEY_RELOAD_PLAYER_PROGRESS), true);
    }

    public static void setReloadPlayerProgress(String eventOid, boolean reload) {
        prefs().edit().putBoolean(eventKey(eventOid, KEY_RELOAD_PLAYER_PROGRESS), reload).commit();
    }


    public static void setInactivityTimestampForEvent(String eventOid, long timestamp) {
        // Overwrites any timestamp stored earlier for the same event.
        prefs().edit().putLong(eventKey(eventOid, KEY_INACTIVITY_TIMESTAMP), timestamp).commit();
    }
}
