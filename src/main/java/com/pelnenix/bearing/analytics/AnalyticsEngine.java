/*
 * Writes usage events to the app log through CCLogger: each static method turns its arguments into
 * an event name and a details string and passes them to record. record, like the sync counters,
 * holds the class lock, so log lines and counter updates from different threads do not interleave.
 * The sync and notification counters are per-process totals that start at zero, so the first call
 * of each logs count=1. The page-view flag is set by one caller and consumed by the next
 * pageViewed call. Starting the service opens the session at most once per process, and the
 * service cannot be bound.
 */
package com.pelnenix.bearing.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Local analytics: the static methods record the app's usage events to the log, with running
 * counts for the sync counters. Nothing leaves the device. The service only marks the session:
 * started, it records the start of an analytics session.
 */
public class AnalyticsEngine extends Service {

    private static final String TAG = AnalyticsEngine.class.getSimpleName();

    /**
     * Set once by startAnalytics and never cleared, so a process logs at most one session start
     * however often the service is started.
     */
    private static boolean started;
    private static final AtomicBoolean nextPageViewFromMenu = new AtomicBoolean(false);
    /**
     * Null until resetReleaseVersion runs; a session started before that shows "null" as the
     * release.
     */
    private static String releaseVersion;
    private static int bigSyncCount;
    private static int downSyncCount;
    private static int downSyncFailureCount;
    private static int tappedUnreadNotifications;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startAnalytics();
        // Not sticky: after the process is killed, the system does not restart the service to
        // redeliver this start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    /**
     * Static synchronized, so it shares the class lock with startAnalytics and the increment
     * methods. Those call it while already holding that lock, which works because Java monitors
     * are reentrant.
     */
    private static synchronized void record(String event, String details) {
        CCLogger.log(TAG, event, details);
    }

    public static synchronized void startAnalytics() {
        if (!started) {
            started = true;
            record("startAnalytics", "session started, release " + releaseVersion);
        }
    }

    /** Reads the release version the recorded events carry. */
    public static synchronized void resetReleaseVersion() {
        // Needs ApplicationDelegate to have been created, because getContext() returns null before
        // its onCreate.
        releaseVersion = ApplicationDelegate.getContext().getString(R.string.cc_release_version);
    }

    /** Whether the next page view was opened from the menu; callers read and reset it with getAndSet. */
    public static AtomicBoolean getNextPageViewFromMenu() {
        return nextPageViewFromMenu;
    }

    public static void setNextPageViewFromMenu(boolean fromMenu) {
        nextPageViewFromMenu.set(fromMenu);
    }

    public static void pageViewed(TrackedActionType action, TrackedParameterType viewType, String tableName,
                                  Bundle arguments, TrackedParameterMap parameters) {
        // getAndSet clears the flag as it reads it, so a menu tap marks exactly one following page
        // view. A second view without a new setNextPageViewFromMenu(true) logs fromMenu=false.
        boolean fromMenu = nextPageViewFromMenu.getAndSet(false);
        record(String.valueOf(action), "viewType=" + viewType + " table=" + tableName + " fromMenu=" + fromMenu
                + " parameters=" + parameters);
    }

    public static void logAction(TrackedActionType action, TrackedParameterMap parameters) {
        record(String.valueOf(action), "parameters=" + parameters);
    }

    public static void logContactShare(TrackedActionType action, String contactOid, String userOid) {
        record(String.valueOf(action), "contact=" + contactOid + " user=" + userOid);
    }

    public static void logDetailPageMetrics(TrackedActionType action, String tableName, String oid) {
        record(String.valueOf(action), "table=" + tableName + " oid=" + oid);
    }

    public static void logDetailPageMetrics(TrackedActionType action, String tableName, String oid, String value) {
        record(String.valueOf(action), "table=" + tableName + " oid=" + oid + " value=" + value);
    }

    public static void logDetailPageAttachmentViewedMetrics(String tableName, String oid, Object asset) {
        record("attachmentViewed", "table=" + tableName + " oid=" + oid + " asset=" + asset);
    }

    public static void logEventLaunchItemSelectedMetrics(Object launchItem) {
        record("launchItemSelected", String.valueOf(launchItem));
    }

    public static void logEventDrawerOpened() {
        record("eventDrawerOpened", "");
    }

    public static void logEventSurveyAction(Object event, Object survey, String entityOid, String entityTableName) {
        record("surveyAction", "event=" + event + " survey=" + survey + " entity=" + entityTableName + "/" + entityOid);
    }

    public static void logExternalLinkViewed(TrackedParameterContext context, String url, String contextUrl) {
        record("externalLinkViewed", "context=" + context + " url=" + url + " from=" + contextUrl);
    }

    public static void logExternalWebPageMetrics(TrackedParameterContext context, String url) {
        record("externalWebPage", "context=" + context + " url=" + url);
    }

    public static void logNoteExport(int noteCount) {
        record("noteExport", "notes=" + noteCount);
    }

    public static void logPushEvent(String nxUrl, String eventOid, String eventShortName) {
        record("pushOpened", "url=" + nxUrl + " event=" + eventOid + " (" + eventShortName + ")");
    }

    public static void logDownSyncDuration(long millis) {
        record("downSyncDuration", millis + " ms");
    }

    public static void logSyncRowChanges(int rows) {
        record("syncRowChanges", rows + " rows");
    }

    public static synchronized void incrementBigSyncCount() {
        // The pre-increment runs inside the synchronized method, so concurrent callers each log a
        // distinct count: two calls from zero log count=1 and count=2.
        record("bigSync", "count=" + (++bigSyncCount));
    }

    public static synchronized void incrementDownSyncCount() {
        record("downSync", "count=" + (++downSyncCount));
    }

    public static synchronized void incrementDownSyncFailureCount() {
        record("downSyncFailure", "count=" + (++downSyncFailureCount));
    }

    public static synchronized void incrementTappedUnreadNotifications() {
        record("tappedUnreadNotification", "count=" + (++tappedUnreadNotifications));
    }
}
