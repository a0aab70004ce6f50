/*
 * Wipes account and event data when a user logs out, either from the app-level account or from one
 * event. clean() picks its path from the current state: with a selected event it clears that
 * event's profile and user tables, otherwise an authenticated app user loses the token, cookies,
 * preview events and user data in every downloaded event; clean(String) clears one given event.
 * Each path runs through clearEventData(String, Event), which can switch the selected event and
 * the event database before deleting tables, so that shared selection moves during cleanup. Once
 * profiles are cleared, an empty profile list also drops cached downloads and resets app settings.
 */
package com.pelnenix.bearing.client.account;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventModuleManager;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogOutCleanupManager {
    private static final String TAG = LogOutCleanupManager.class.getSimpleName();

    /**
     * Tables emptied in the event database of each event being cleared; a name missing from that
     * database is skipped rather than failing.
     */
    private static final String[] USER_DATA_TABLES = new String[]{
            "bookmarks",
            "compass_items",
            "ratings",
            "contacts",
            "reminders",
            "schedule_items",
            "schedule_item_invitees",
            "social_connections",
            "notifications",
            "user_groups",
            "attendees",
            "deleted_items",
    };

    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    /**
     * Logout from the CC user and the selected event
     */
    protected void clean() {
        // Runs before either branch, so the notification sync date is reset even when there is
        // neither a selected event nor an app-user login.
        EventSetting.deleteSettingForName("notificationLastSyncDate");
        if (Event.getSelectedEvent() != null) {
            // Read once up front so the unsubscribe, the player reload and the user-changed
            // broadcast all use the same event oid.
            final String eventOidOfSubscribedToNotifications = Event.getSelectedEventOid();
            NotificationSyncHelper.unsubscribeFromNotificationsWithoutQueueing(eventOidOfSubscribedToNotifications);

            clearSelectedEventUserData();
            clearPlayerData(eventOidOfSubscribedToNotifications);

            User.broadcastUserChanged(true, eventOidOfSubscribedToNotifications);
        } else if (User.getInstance().isAuthenticatedAsAppUser()) {
            clearCCUserData();

            User.broadcastUserChanged();
        }

        // Checked after the clearing above, so the state it left decides whether cached downloads
        // and app settings go too; with no profiles left, both are cleared.
        if (!User.getInstance().hasUserProfiles()) {
            onNoMoreUserProfiles();
        }

        // Runs on every path, including when nothing was logged in.
        clearHasHiddenEventsInPreview();
    }

    /**
     * Logout from the contextual event
     */
    protected void clean(String eventOid) {
        EventSetting.deleteSettingForName("notificationLastSyncDate");
        // An empty or null oid skips the unsubscribe and the data clearing; only the two settings
        // are removed.
        if (!TextUtils.isEmpty(eventOid)) {
            NotificationSyncHelper.unsubscribeFromNotificationsWithoutQueueing(eventOid);
            clearEventUserData(eventOid);
        }

        clearHasHiddenEventsInPreview();
    }

    private void onNoMoreUserProfiles() {
        clearCachedDownloads();
        cleanAppSettings();
    }

    /**
     * Clear the CC log-in user's data
     */
    private void clearCCUserData() {
        clearUserInfo();
        clearCookies();
        clearPreviewEvents();
        clearEventData();
        onLogout();

        // The HTTP client is reinitialized only after the token, cookies and event data are
        // cleared and the update broadcast has gone out.
        CompassHttpClient.reinitialize();
    }

    /**
     * Clear the selected event user's data
     */
    private void clearSelectedEventUserData() {
        // With no selected event this does nothing, not even the broadcast.
        if (Event.getSelectedEvent() != null) {
            clearCurrentProfile(Event.getSelectedEventOid());
            clearCookies();
            // Passing the event rather than an oid keeps the selection on this same event, since
            // its oid already matches the selected one.
            clearEventData(null, Event.getSelectedEvent());
            onLogout();

            CompassHttpClient.reinitialize();
        }
    }

    /**
     * Clear the contextual event data
     */
    private void clearEventUserData(String eventOid) {
        if (eventOid != null) {
            clearCurrentProfile(eventOid);
            clearCookies();
            // With only an oid, clearEventData neither closes a database nor changes the selected
            // event; it just points the event database at this oid.
            clearEventData(eventOid, null);
            onLogout();

            CompassHttpClient.reinitialize();
        }
    }

    /**
     * Resets the login-to-sync settings to off and removes the badge cache.
     */
    protected void cleanAppSettings(){
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncBookmarks");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncRatings");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncSchedule");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "hasUserCheckedInToSessionOnce");
        AppSetting.deleteSettingForName("my_badge_cache");
    }

    /**
     * Clear all preview events
     */
    private void clearPreviewEvents(){
        // Every preview event is deleted; only downloaded ones first get their survey token,
        // modules and event profile removed.
        List<Event> myEvents = Event.getEvents(null, true);
        if (!myEvents.isEmpty()) {
            for (Event myEvent : myEvents) {
                if (myEvent.isPreview()) {
                    if (myEvent.isDownloaded()) {
                        SurveyRespondentAccessToken.clearRespondentForEvent(myEvent.getOid());
                        CCLogger.warn(TAG, "clearPreviewEvents: removing private event = " + myEvent.getName());
                        EventModuleManager moduleManager = new EventModuleManager(myEvent.toJSON());
                        moduleManager.removeEvent();

                        // clear based on oid
                        User.getInstance().clearEventProfile(myEvent.getOid());
                    }

                    myEvent.delete();
                }
            }
        }
    }

    /**
     * Delete user data in all downloaded events, the selected event last
     */
    private void clearEventData() {

        List<Event> myEvents = Event.getDownloadedEvents();

        if (DEBUG) {
            CCLogger.log(TAG, "clearEventData", String.format("downloaded events count = %s", myEvents.size()));
        }

        try {
            final Event activeEvent = Event.getSelectedEvent();

            for (Event event : myEvents) {
                // Compared by reference. Each downloaded event other than the selected instance is
                // cleared first, and clearing one makes it the selected event and the event
                // database, so the selection moves through the list.
                if (activeEvent != event) {
                    // keyed based on exact event
                    clearEventData(null, event);
                }
            }

            // Clearing the original event last switches the selection back to it. Example: with
            // events A and B and B selected, A is cleared and becomes selected, then B is cleared
            // and is selected again. With nothing originally selected, the selection the loop
            // moved is reset to null.
            if (activeEvent != null) {
               // keyed based on exact event
                clearEventData(null, activeEvent);

            } else {
                Event.setSelectedEvent((Event) null);
            }
        } catch (Exception e) {
            // Any exception stops the remaining events and leaves the selection wherever the loop
            // had moved it.
            CCLogger.error(TAG, "clearEventData", String.format("Error deleting cached events. Error message = %s", e.getLocalizedMessage()), e);
        }
    }

    /**
     * Delete user data tied in the given event
     */
    private void clearEventData(String eventOid, Event downloadedEvent) {
        if (DEBUG) {
            if (downloadedEvent != null) {
                CCLogger.log(TAG, "clearEventData", String.format("event = %s, downloaded = %s", downloadedEvent, downloadedEvent != null ? downloadedEvent.isDownloaded() : false));
            }
            if (!TextUtils.isEmpty(eventOid)) {
                CCLogger.log(TAG, "clearEventData", String.format("eventOid = %s", eventOid));
            }
        }

        // With neither an oid nor an event there is nothing to clear.
        if (TextUtils.isEmpty(eventOid) && downloadedEvent == null) {
            return;
        }
        // Without an oid, the given event's own oid is the one cleared.
        eventOid = !TextUtils.isEmpty(eventOid) ? eventOid : downloadedEvent.getOid();

        // Attendee sync is stopped and its progress settings are dropped before any event data is
        // deleted.
        clearAttendeeSyncData();
        SurveyRespondentAccessToken.resetRespondentAsAnonymousUserForEvent(eventOid);

        // The selection switches to the given event when another event, or none, is selected.
        if (downloadedEvent != null && !TextUtils.equals(eventOid, Event.getSelectedEventOid())) {
            // close the database of the event being logged out from
            StorageManager.getInstance().closeEventDatabase(downloadedEvent.getOid());

            Event.setSelectedEvent(downloadedEvent);
        }

        if (!TextUtils.isEmpty(eventOid)) {
            // Points the event database at the oid being cleared, so the EVENT-context table
            // deletes below run against this event.
            StorageManager.setEventDatabaseOid(eventOid);
        }

        // remove all scheduled local notifications
        ReminderManager alarmManager = new ReminderManager(ApplicationDelegate.getContext());
        alarmManager.removeAllAlarmsForLogOut();

        DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        for (String table : USER_DATA_TABLES) {
            if (DEBUG) {
                CCLogger.log(TAG, "clearEventData: clearing objects of table=" + table);
            }
            if (queryHelper.isTableExists(table, DBContext.DBContextType.EVENT)) {
                queryHelper.deleteAll(DBContext.DBContextType.EVENT, table);
            }
        }

        FeedItem.deleteAllEventShareInFilteredFeeds();
        FeedItem.clearLikesIncludesYouInUnfilteredFeeds();

        EventSetting.cleanupOnLogout();
        AccessHandler.setShowRightsChangeDialogSetting(false);
    }

    private void clearAttendeeSyncData() {
        AttendeeSync attendeeSync = new AttendeeSync();
        attendeeSync.stopAttendeeSync();
        EventSetting.deleteSettingForName("attendeeNextSync");
        EventSetting.deleteSettingForName("attendeeRemainingUrls");
    }

    private void clearPlayerData(String eventOid){
        // Does nothing unless the "game" feature is enabled; the current player is cleared and
        // then loaded again for the given event oid.
        if(ApplicationSettings.isFeatureEnabled("game")){
            Player.clearCurrentPlayer(ApplicationDelegate.getContext().getContentResolver());

            // reload the current player for the event
            Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);
        }
    }

    /**
     * Broadcast that the Account actions have been executed.
     */
    private void onLogout() {
        CCLogger.warn(TAG, "finish: did finish data cleanup");

        // Local broadcast only. Each clearing path sends it after its data is gone and before the
        // HTTP client is reinitialized.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
    }

    /**
     * Removes the events stored in the cached download info setting and deletes the setting.
     */
    private void clearCachedDownloads() {
        AppSetting cachedDownloadInfoSetting = AppSetting.settingForName("cachedDownloadInfo");
        // A missing or empty setting is left untouched.
        if (cachedDownloadInfoSetting != null && !StringUtility.isNullOrEmpty(cachedDownloadInfoSetting.getAttributeValue())) {
            try {
                final JSONArray eventJsonsArray;

                // The setting holds either one event object or an array of them. A single object
                // becomes a one-element array, or an empty one when its event has no oid. Example:
                // "[{..},{..}]" removes two events, while "{..}" without an oid removes none.
                if (cachedDownloadInfoSetting.getAttributeValue().startsWith("{")) {
                    final JSONObject eventJson = JSONObjectInstrumentation.init(cachedDownloadInfoSetting.getAttributeValue());
                    final Event eventFromJson = Event.fromJSON(eventJson);

                    eventJsonsArray = new JSONArray();
                    if (eventFromJson.getOid() != null) {
                        eventJsonsArray.put(eventJson);
                    }

                } else {
                    eventJsonsArray = JSONArrayInstrumentation.init(cachedDownloadInfoSetting.getAttributeValue());
                }

                for (int i = 0; i < eventJsonsArray.length(); i++) {
                    EventDownloadHelper.removeEvent(Event.fromJSON(eventJsonsArray.getJSONObject(i)));
                }
            } catch (Exception e) {
                // Parse failures are only logged; events removed before the failure stay removed.
                CCLogger.error(TAG, "clearCachedDownloads", String.format("Error - failed to parse json for paused events = %s. Error message = %s", cachedDownloadInfoSetting, e.getLocalizedMessage()), e);
            }

            // Deleted even when parsing failed, so a bad value is not read again on the next
            // logout.
            cachedDownloadInfoSetting.delete();
        }
    }

    private void clearCookies() {
        // The sync manager instance is created first, as older Android versions require it before
        // CookieManager is used; every cookie is then removed.
        CookieSyncManager.createInstance(ApplicationDelegate.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    private void clearUserInfo() {
        // The token is cleared first; then the badge cache entry for the current user id is
        // removed and the cache saved.
        AuthenticationHelper.clearAccessToken();
        String userId = User.getInstance().getIdent();

        MyBadgeCache myBadgeCache = new MyBadgeCache();
        myBadgeCache.remove(userId).save();

        // clear the cached profile for the logged in user
        User.getInstance().clearCachedProfile(null);
        User.getInstance().updateAppAccessTokenInfo();

        if (DEBUG) {
            CCLogger.log(TAG, "clearUserInfo");
        }
    }

    private void clearCurrentProfile(String eventOid) {
        // The profile list is updated after both clears, and clean() reads it through
        // hasUserProfiles to decide whether any profiles remain.
        User.getInstance().clearEventProfile(eventOid);
        User.getInstance().clearCachedProfile(eventOid);
        User.getInstance().updateUserProfiles();
    }

    private void clearHasHiddenEventsInPreview(){
        AppSetting.deleteSettingForName("has_hidden_events_in_preview");
    }
}
