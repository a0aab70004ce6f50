/*
 * Holds per-feature debug switches that other classes read as plain boolean fields, such as
 * CameraHandler, which runs its CCLogger calls only inside if (DebugConstants.DEBUG). LOG_LEVEL is
 * read from ApplicationDelegate when the interface is first initialized, and DEBUGGING is derived
 * from it. Each DEBUG_* flag is the literal false ANDed with DEBUGGING, so a flag can become true
 * only when its literal is changed to true and the log level is debug. As interface fields these
 * are implicitly public, static and final, so their values are fixed once the interface has been
 * initialized.
 */
package com.pelnenix.util;

import android.util.Log;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 *
 * Easy-to-use constants that one can flip on to enable debug behavior for a particular feature programmatically
 * without going to the lengths required to switch on the specific debug flag in a
 * release-proof way. That is, these flag to be turned on in QA or Staging if necessary, and will by default
 * never appear in released code.
 *
 *
 */
public interface DebugConstants {
    /**
     * Picks one of two android.util.Log levels: VERBOSE when ApplicationDelegate.isLogLevelDebug()
     * returns true, and ERROR otherwise. The call runs only once, while the interface is being
     * initialized, so a later change to that setting does not reach LOG_LEVEL or any field derived
     * from it.
     */
    public static final int LOG_LEVEL   			= ApplicationDelegate.isLogLevelDebug() ? Log.VERBOSE : Log.ERROR;
    /**
     * Relies on the numeric order of the Log levels, where VERBOSE is 2, DEBUG is 3 and ERROR is
     * 6. VERBOSE gives 2 <= 3, which is true, and ERROR gives 6 <= 3, which is false, so DEBUGGING
     * is true exactly when LOG_LEVEL is VERBOSE.
     */
    public static final boolean DEBUGGING 			= (LOG_LEVEL <= Log.DEBUG);
    // Limit this to debug builds only, in case the user has changed the log level, we don't log.
    public static final boolean DEBUG               = false && DEBUGGING;
    /**
     * Like DEBUG above and every flag below, the && short-circuits on the literal false, so
     * DEBUGGING is not even read and the flag stays false at any log level. To enable one feature,
     * change only its own literal to true; it is still off while LOG_LEVEL is ERROR.
     */
    public static final boolean DEBUG_SYNC          = false && DEBUGGING;
    public static final boolean DEBUG_USER_SYNC     = false && DEBUGGING;
    public static final boolean DEBUG_NAVIGATOR     = false && DEBUGGING;
    public static final boolean DEBUG_RESOURCES     = false && DEBUGGING;
    public static final boolean DEBUG_PROVIDER      = false && DEBUGGING;
    public static final boolean DEBUG_BANNERS       = false && DEBUGGING;
    public static final boolean DEBUG_INFLATER      = false && DEBUGGING;
    public static final boolean DEBUG_PAGINATION    = false && DEBUGGING;
    public static final boolean DEBUG_DASHBOARD     = false && DEBUGGING;
    public static final boolean DEBUG_QUICK_COMPASS = false && DEBUGGING;
    public static final boolean DEBUG_LAUNCH_AREA   = false && DEBUGGING;
    public static final boolean DEBUG_AUTHENTICATION= false && DEBUGGING;
    public static final boolean DEBUG_ATTENDEE_LIST = false && DEBUGGING;
    public static final boolean DEBUG_CONTACT_LIST  = false && DEBUGGING;
    public static final boolean DEBUG_CONTACTS_EXPORT = false && DEBUGGING;
    public static final boolean DEBUG_NOTIFICATION_LIST  = false && DEBUGGING;
    public static final boolean DEBUG_NOTES         = false && DEBUGGING;
    public static final boolean DEBUG_SCHEDULE      = false && DEBUGGING;
    public static final boolean DEBUG_HUB_HANDLER   = false && DEBUGGING;
    public static final boolean DEBUG_HTTP_REQUESTS = false && DEBUGGING;
    public static final boolean DEBUG_SOCIAL_SHARING= false && DEBUGGING;
    public static final boolean DEBUG_LIST          = false && DEBUGGING;
    public static final boolean DEBUG_PAGING        = false && DEBUGGING;
    public static final boolean DEBUG_QR_SCANNER    = false && DEBUGGING;
    public static final boolean DEBUG_EVENT_DOWNLOADER = false && DEBUGGING;
    public static final boolean DEBUG_FILE_DOWNLOADER = false && DEBUGGING;
    public static final boolean DEBUG_NETWORK       = false && DEBUGGING;
    public static final boolean DEBUG_PUSH          = false && DEBUGGING;
    public static final boolean DEBUG_SQL           = false && DEBUGGING;
    public static final boolean DEBUG_DATABASE_LOADING = false && DEBUGGING;
    public static final boolean DEBUG_DATA_MIGRATION = false && DEBUGGING;
    public static final boolean DEBUG_METRICS       = false && DEBUGGING;
    public static final boolean DEBUG_MAPS          = false && DEBUGGING;
    public static final boolean DEBUG_MY_EVENTS     = false && DEBUGGING;
    public static final boolean DEBUG_SLIDING_LAYOUT = false && DEBUGGING;
    public static final boolean DEBUG_REMINDERS     = false && DEBUGGING;
    public static final boolean DEBUG_LIST_ITEM_DELETION = false && DEBUGGING;
    public static final boolean DEBUG_MYACCOUNT_WEBVIEW = false && DEBUGGING;
    public static final boolean DEBUG_DETAIL        = false && DEBUGGING;
    public static final boolean DEBUG_GALLERY       = false && DEBUGGING;
    public static final boolean DEBUG_EVENT_GUIDE   = false && DEBUGGING;
    public static final boolean DEBUG_DOWNLOADER    = false && DEBUGGING;
    public static final boolean DEBUG_SURVEYS       = false && DEBUGGING;
    public static final boolean DEBUG_ACCESS_HANDLER= false && DEBUGGING;
    public static final boolean DEBUG_EXTERNAL_WEBVIEW = false && DEBUGGING;
    public static final boolean DEBUG_JSON          = false && DEBUGGING;
    public static final boolean DEBUG_MODEL         = false && DEBUGGING;
    public static final boolean DEBUG_MAP_TILES     = false && DEBUGGING;
    public static final boolean DEBUG_MAP_VIEW      = false && DEBUGGING;
    public static final boolean DEBUG_SYNC_OBJECT   = false && DEBUGGING;
    public static final boolean DEBUG_DB_ON_MAIN_THREAD = false && DEBUGGING;
    public static final boolean DEBUG_EVENT_DIRECTORY = false && DEBUGGING;
    public static final boolean DEBUG_EVENT_EXTRAS  = false && DEBUGGING;
    public static final boolean DEBUG_LAUNCH_ICONS  = false && DEBUGGING;
    public static final boolean DEBUG_CURSOR        = false && DEBUGGING;
    public static final boolean DEBUG_CONTROLLER    = false && DEBUGGING;
    public static final boolean DEBUG_ONE_TAP       = false && DEBUGGING;
    public static final boolean DEBUG_NFC           = false && DEBUGGING;
    public static final boolean DEBUG_PERFORMANCE   = false && DEBUGGING;
    public static final boolean DEBUG_BT_PROXIMITY  = false && DEBUGGING;
    public static final boolean DEBUG_BEACON_TRIGGERS = false && DEBUGGING;
    public static final boolean DEBUG_SMART_CONTENT = false && DEBUGGING;
    public static final boolean DEBUG_MESSAGING     = false && DEBUGGING;
    public static final boolean DEBUG_MESSAGING_METRICS = false && DEBUGGING;
    public static final boolean DEBUG_CLICK         = false && DEBUGGING;
    public static final boolean DEBUG_IMAGES        = false && DEBUGGING;
    public static final boolean DEBUG_APP_SPLASH    = false && DEBUGGING;
    public static final boolean DEBUG_EVENT_SPLASH  = false && DEBUGGING;
    public static final boolean DEBUG_SCANS_UPLOAD  = false && DEBUGGING;
    public static final boolean DEBUG_EVENT_DB_MIGRATION = false && DEBUGGING;
    public static final boolean DEBUG_ROTATION = false && DEBUGGING;
    public static final boolean DEBUG_APPOINTMENTS = false && DEBUGGING;
    /**
     * A new flag follows the same pattern: a DEBUG_ name and the value false && DEBUGGING, so it
     * starts off and stays tied to the log level once switched on.
     */
    public static final boolean DEBUG_INVITATION_LIST = false && DEBUGGING;
}
