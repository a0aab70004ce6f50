package com.pelnenix.bearing.client.model;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The person using the app. A user signs in either for the whole app (the "app" profile) or for
 * one event (a profile keyed by the event oid). Each profile is {"access_token": ..., "user": {...}}
 * where "user" is the hub's user record:
 * {"oid", "ident", "email", "first_name", "last_name", "avatar_url", "is_admin",
 *  "can_preview_events", "preview_event_oids": [...],
 *  "events": [{"event_oid", "attendee", "blocked", "lead_gatherer", "lead_retrieval_survey_oid"}]}.
 * Inside an event the event's profile applies when there is one, else the app profile. An event
 * profile without a token means "signed out of this event". The profiles are kept in the app
 * setting "user_profiles".
 */
public class User {
    private static final String TAG = User.class.getSimpleName();

    static final String PROFILES_SETTING = "user_profiles";
    static final String APP_PROFILE = "app";

    private static User instance;

    private JSONObject profiles = new JSONObject();

    private User() {
        reload();
    }

    public static synchronized User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    // ------------------------------------------------------------------ storage

    /** Re-reads every profile from the app database (e.g. after the database was replaced). */
    public synchronized void reload() {
        JSONObject loaded = null;
        try {
            String stored = AppSetting.settingValueForName(PROFILES_SETTING);
            if (!TextUtils.isEmpty(stored)) {
                loaded = JSONObjectInstrumentation.init(stored);
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "reload", "could not read the user profiles: " + e.getLocalizedMessage(), e);
        }
        profiles = loaded != null ? loaded : new JSONObject();
    }

    /** Re-reads the event profiles from storage. */
    public void updateUserProfiles() {
        reload();
    }

    /** Re-reads the app account's access token from storage. */
    public void updateAppAccessTokenInfo() {
        reload();
    }

    private synchronized void save() {
        AppSetting.saveSettingValueForName(JSONObjectInstrumentation.toString(profiles), PROFILES_SETTING);
    }

    private synchronized JSONObject profile(String key) {
        return profiles.optJSONObject(key);
    }

    private synchronized void putProfile(String key, JSONObject profile) {
        try {
            profiles.put(key, profile);
        } catch (JSONException e) {
            CCLogger.error(TAG, "putProfile", e.getLocalizedMessage(), e);
        }
        save();
    }

    /** Key of the profile in force: the selected event's own profile, else the app profile. */
    private synchronized String currentKey() {
        String eventOid = Event.getSelectedEventOid();
        if (eventOid != null && profiles.has(eventOid)) {
            return eventOid;
        }
        return APP_PROFILE;
    }

    private JSONObject currentUserJson() {
        JSONObject profile = profile(currentKey());
        JSONObject user = profile != null ? profile.optJSONObject("user") : null;
        return user != null ? user : new JSONObject();
    }

    private JSONObject eventEntry(String eventOid) {
        JSONArray events = currentUserJson().optJSONArray("events");
        if (events != null && eventOid != null) {
            for (int i = 0; i < events.length(); i++) {
                JSONObject entry = events.optJSONObject(i);
                if (entry != null && eventOid.equals(entry.optString("event_oid"))) {
                    return entry;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ sign-in state

    /** Stores a sign-in: for the event (eventOid) or for the app (null). */
    public void signedIn(String eventOid, String accessToken, JSONObject userJson) {
        JSONObject profile = new JSONObject();
        try {
            profile.put("access_token", accessToken);
            if (userJson != null) {
                profile.put("user", userJson);
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "signedIn", e.getLocalizedMessage(), e);
        }
        synchronized (this) {
            if (eventOid == null) {
                // A new app sign-in ends the "signed out of this event" marks.
                List<String> emptyKeys = new ArrayList<String>();
                JSONArray names = profiles.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    JSONObject p = profiles.optJSONObject(names.optString(i));
                    if (p == null || TextUtils.isEmpty(p.optString("access_token"))) {
                        emptyKeys.add(names.optString(i));
                    }
                }
                for (String key : emptyKeys) {
                    profiles.remove(key);
                }
            }
            putProfile(eventOid == null ? APP_PROFILE : eventOid, profile);
        }
        CompassHttpClient.reinitialize();
        broadcastUserChanged(false, eventOid);
    }

    public String getAccessToken() {
        JSONObject profile = profile(currentKey());
        String token = profile != null ? profile.optString("access_token", null) : null;
        return TextUtils.isEmpty(token) ? null : token;
    }

    public synchronized boolean isAuthenticatedAsAppUser() {
        JSONObject app = profiles.optJSONObject(APP_PROFILE);
        return app != null && !TextUtils.isEmpty(app.optString("access_token"));
    }

    /** True while any profile (app or event) holds an access token. */
    public synchronized boolean hasUserProfiles() {
        JSONArray names = profiles.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONObject p = profiles.optJSONObject(names.optString(i));
            if (p != null && !TextUtils.isEmpty(p.optString("access_token"))) {
                return true;
            }
        }
        return false;
    }

    /** Removes the app account's token (its cached user stays until clearCachedProfile(null)). */
    public synchronized void clearAppAccessToken() {
        JSONObject app = profiles.optJSONObject(APP_PROFILE);
        if (app != null) {
            app.remove("access_token");
            save();
        }
    }

    /** Signs the user out of the event: its profile becomes an empty "signed out" mark. */
    public void clearEventProfile(String eventOid) {
        if (eventOid != null) {
            putProfile(eventOid, new JSONObject());
        }
    }

    /** Forgets the cached user record of the event (eventOid) or of the app account (null). */
    public synchronized void clearCachedProfile(String eventOid) {
        JSONObject profile = profiles.optJSONObject(eventOid == null ? APP_PROFILE : eventOid);
        if (profile != null) {
            profile.remove("user");
            if (eventOid == null && TextUtils.isEmpty(profile.optString("access_token"))) {
                profiles.remove(APP_PROFILE);
            }
            save();
        }
    }

    // ------------------------------------------------------------------ user record

    public String getOid() {
        return optString(currentUserJson(), "oid");
    }

    public String getIdent() {
        return optString(currentUserJson(), "ident");
    }

    public String displayName() {
        JSONObject user = currentUserJson();
        String name = (user.optString("first_name") + " " + user.optString("last_name")).trim();
        return name.length() > 0 ? name : user.optString("email");
    }

    public boolean isAdminAtAppLevel() {
        JSONObject app = profile(APP_PROFILE);
        JSONObject user = app != null ? app.optJSONObject("user") : null;
        return user != null && user.optBoolean("is_admin");
    }

    public boolean canPreviewEvents() {
        return getAccessToken() != null && currentUserJson().optBoolean("can_preview_events");
    }

    public boolean isAssociatedWithEvent(String eventOid) {
        JSONObject entry = eventEntry(eventOid);
        return entry != null && entry.optBoolean("attendee", true);
    }

    public boolean isBlockedFromEvent(String eventOid) {
        JSONObject entry = eventEntry(eventOid);
        return entry != null && entry.optBoolean("blocked");
    }

    public boolean isLeadGathererForSelectedEvent() {
        JSONObject entry = eventEntry(Event.getSelectedEventOid());
        return entry != null && entry.optBoolean("lead_gatherer");
    }

    /** The survey lead gatherers fill in for a lead, from the selected event's database. */
    public Survey getLeadRetrievalSimpleSurvey() {
        JSONObject entry = eventEntry(Event.getSelectedEventOid());
        String surveyOid = entry != null ? optString(entry, "lead_retrieval_survey_oid") : null;
        return surveyOid != null ? SyncObject.findFirstByOid(Survey.class, surveyOid) : null;
    }

    /** True when the attendee record is this user (same ident). */
    public boolean isSameAs(Attendee attendee) {
        String ident = getIdent();
        return attendee != null && ident != null && ident.equals(attendee.getAsString("ident"));
    }

    /** The user's avatar, or null when the user has none. */
    public ILoadable getUserIcon() {
        String avatarUrl = optString(currentUserJson(), "avatar_url");
        if (avatarUrl == null) {
            return null;
        }
        ListLoadable loadable = new ListLoadable(null, avatarUrl, DBContext.DBContextType.APP, true);
        loadable.setIcon(false);
        return loadable;
    }

    // ------------------------------------------------------------------ preview events

    /** Preview events on the device that the user may no longer preview. */
    private List<Event> dissociatedPreviewEvents() {
        List<Event> result = new ArrayList<Event>();
        JSONArray allowed = currentUserJson().optJSONArray("preview_event_oids");
        List<String> allowedOids = new ArrayList<String>();
        for (int i = 0; allowed != null && i < allowed.length(); i++) {
            allowedOids.add(allowed.optString(i));
        }
        for (Event event : Event.getEvents(null, true)) {
            if (event.isPreview() && !allowedOids.contains(event.getOid())) {
                result.add(event);
            }
        }
        return result;
    }

    public int getDissociatedPreviewEventsCount() {
        return dissociatedPreviewEvents().size();
    }

    /** Removes the preview events the user may no longer preview, with their downloaded files. */
    public void deleteDissociatedPreviewEvents() {
        for (Event event : dissociatedPreviewEvents()) {
            if (event.isDownloaded()) {
                EventDownloadHelper.removeEvent(event);
            }
            event.delete();
        }
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent("com.pelnenix.eventDataChanged"));
    }

    // ------------------------------------------------------------------ hub

    /**
     * Fetches the signed-in user's record from the hub (GET /v3/user?access_token=..) and stores
     * it; blocks, so call it off the main thread. Without a sign-in it does nothing. A change is
     * broadcast as userUpdated.
     */
    public void updateSynchronously() {
        String token = getAccessToken();
        final String key = currentKey();
        if (token == null) {
            return;
        }
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_URL);
        builder.appendAccessToken();
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(builder.toString());
        if (result == null || result.getError() != null || result.getResult() == null) {
            CCLogger.warn(TAG, "updateSynchronously", "user refresh failed: " + (result != null ? result.getError() : null));
            return;
        }
        Object body = result.getResult().getObject();
        JSONObject userJson = body instanceof JSONObject ? ((JSONObject) body).optJSONObject("user") : null;
        if (userJson == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            JSONObject profile = profiles.optJSONObject(key);
            if (profile == null || !token.equals(profile.optString("access_token"))) {
                return; // signed out meanwhile
            }
            JSONObject old = profile.optJSONObject("user");
            changed = old == null || !JSONObjectInstrumentation.toString(old).equals(JSONObjectInstrumentation.toString(userJson));
            try {
                profile.put("user", userJson);
            } catch (JSONException e) {
                CCLogger.error(TAG, "updateSynchronously", e.getLocalizedMessage(), e);
            }
            save();
        }
        if (changed) {
            broadcastUserChanged();
        }
    }

    /** Refreshes the user record after a new avatar was uploaded; the change is broadcast. */
    public void updateAvatar(BitmapHandler handler) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                updateSynchronously();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ------------------------------------------------------------------ broadcasts

    public static void broadcastUserChanged() {
        broadcastUserChanged(false, null);
    }

    /**
     * Sends "com.pelnenix.userUpdated"; extras "com.pelnenix.loggedOut" (boolean) and
     * "com.pelnenix.eventOid" (the event concerned, if any).
     */
    public static void broadcastUserChanged(boolean loggedOut, String eventOid) {
        Intent intent = new Intent("com.pelnenix.userUpdated");
        intent.putExtra("com.pelnenix.loggedOut", loggedOut);
        if (eventOid != null) {
            intent.putExtra("com.pelnenix.eventOid", eventOid);
        }
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    private static String optString(JSONObject json, String key) {
        String value = json.isNull(key) ? null : json.optString(key, null);
        return TextUtils.isEmpty(value) ? null : value;
    }
}
