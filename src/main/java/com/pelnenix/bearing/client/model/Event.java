package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event the hub offers: one row of the app database's "events" table, filled from the hub's
 * event record (see {@link #propertyNamesAndTypes()} for the fields; "features" is a JSON array of
 * {@link Feature} keys, "asset_packages" a JSON text of the asset archives per bucket).
 *
 * One event at a time is the selected event: the event the guide shows and whose database the
 * event queries use. The selection is kept in memory and its oid in the app's preferences, so it
 * survives a restart of the process.
 */
@DatabaseTable(tableName = "events")
@DBContext(DBContext.DBContextType.APP)
public class Event extends SyncObject {
    private static final String TAG = Event.class.getSimpleName();

    private static final String PREFS = "event_selection";
    private static final String SELECTED_OID_KEY = "selected_event_oid";
    private static final String LAST_DIRECTORY_SYNC = "lastEventDirectorySyncDate";
    private static final String LAST_PREVIEW_DIRECTORY_SYNC = "lastPreviewEventDirectorySyncDate";

    /** Event features switched on per event by the hub (the "features" array). */
    public enum Feature {
        ATTENDEE_APPOINTMENTS("attendee_appointments"),
        EXTERNAL_SHARING("external_sharing"),
        INTERNAL_SHARING("internal_sharing"),
        GAME("game"),
        LEAD_SCANNING("lead_scanning"),
        MESSAGING("messaging"),
        POLL("poll"),
        SURVEY("survey"),
        UPDATED_SCHEDULE_FORMAT("updated_schedule_format");

        private final String key;

        Feature(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private static volatile Event selectedEvent;
    private static volatile boolean selectionRestored;

    public Event() {
        super();
    }

    public Event(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("short_name", String.class);
        toReturn.put("description", String.class);
        toReturn.put("location", String.class);
        toReturn.put("logo_url", String.class);
        toReturn.put("start_date", String.class);
        toReturn.put("end_date", String.class);
        toReturn.put("time_zone", String.class);
        toReturn.put("is_downloaded", Boolean.class);
        toReturn.put("is_private", Boolean.class);
        toReturn.put("preview", Boolean.class);
        toReturn.put("invite_only", Boolean.class);
        toReturn.put("session_scheduling_enabled", Boolean.class);
        toReturn.put("rating_enabled", Boolean.class);
        toReturn.put("features", String.class);
        toReturn.put("event_secret", String.class);
        toReturn.put("database_url", String.class);
        toReturn.put("asset_packages", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    /** The event described by the hub's event record, or null for a null record. */
    public static Event fromJSON(JSONObject json) {
        return json == null ? null : SyncObject.fromJSON(Event.class, json);
    }

    // ---------------------------------------------------------------- fields

    public String getName() {
        return getAsString("name");
    }

    public String getShortName() {
        return getAsString("short_name");
    }

    /** The event's time zone id, e.g. "Europe/Berlin"; null when the hub gave none. */
    public String getTimeZone() {
        return getAsString("time_zone");
    }

    /** Start and end are read in the event's own time zone (a date-only value is midnight there). */
    public Date getStartDate() {
        return SyncDateHelper.getDate(getAsString("start_date"), eventTimeZone());
    }

    public Date getEndDate() {
        return SyncDateHelper.getDate(getAsString("end_date"), eventTimeZone());
    }

    private TimeZone eventTimeZone() {
        String id = getTimeZone();
        return TextUtils.isEmpty(id) ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    public boolean isDownloaded() {
        return getAsBoolean("is_downloaded");
    }

    public void setIsDownloaded(boolean downloaded) {
        put("is_downloaded", downloaded);
    }

    public boolean getIsPrivate() {
        return getAsBoolean("is_private");
    }

    public boolean isPreview() {
        return getAsBoolean("preview");
    }

    public boolean isInviteOnly() {
        return getAsBoolean("invite_only");
    }

    public boolean isSessionSchedulingEnabled() {
        return getAsBoolean("session_scheduling_enabled");
    }

    public boolean isRatingEnabled() {
        return getAsBoolean("rating_enabled");
    }

    public String getEventSecret() {
        return getAsString("event_secret");
    }

    public void setEventSecret(String secret) {
        put("event_secret", secret);
    }

    public void setDatabaseUrl(String url) {
        put("database_url", url);
    }

    /** True when the hub lists the feature in the event's "features" array. */
    public boolean featureEnabled(Feature feature) {
        String features = getAsString("features");
        if (feature == null || TextUtils.isEmpty(features)) {
            return false;
        }
        try {
            JSONArray array = JSONArrayInstrumentation.init(features);
            for (int i = 0; i < array.length(); i++) {
                if (feature.getKey().equals(array.optString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            CCLogger.warn(TAG, "featureEnabled", "unreadable features of event " + getOid() + ": " + features);
        }
        return false;
    }

    @Override
    public String toString() {
        return "Event[" + getOid() + ", " + getName() + "]";
    }

    // ---------------------------------------------------------------- selected event

    private static SharedPreferences prefs() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The selected event, or null. After a restart of the process it is read back from the database. */
    public static Event getSelectedEvent() {
        if (selectedEvent == null && !selectionRestored) {
            selectionRestored = true;
            String oid = prefs().getString(SELECTED_OID_KEY, null);
            if (oid != null) {
                selectedEvent = findFirstByOid(Event.class, oid);
            }
        }
        return selectedEvent;
    }

    public static String getSelectedEventOid() {
        Event event = getSelectedEvent();
        return event != null ? event.getOid() : null;
    }

    /** The selected event as its JSON record, or null when no event is selected. */
    public static JSONObject getSelectedEventJSON() {
        Event event = getSelectedEvent();
        return event != null ? event.toJSON() : null;
    }

    /** The selected event's time zone; the device's when no event (or no zone) is selected. */
    public static TimeZone getSelectedEventTimeZone() {
        Event event = getSelectedEvent();
        return event != null ? event.eventTimeZone() : TimeZone.getDefault();
    }

    public static boolean isFeatureEnabled(Feature feature) {
        Event event = getSelectedEvent();
        return event != null && event.featureEnabled(feature);
    }

    /** Selects the event (null clears the selection). */
    public static void setSelectedEvent(Event event) {
        selectionRestored = true;
        selectedEvent = event;
        SharedPreferences.Editor editor = prefs().edit();
        if (event != null && event.getOid() != null) {
            editor.putString(SELECTED_OID_KEY, event.getOid());
        } else {
            editor.remove(SELECTED_OID_KEY);
        }
        editor.apply();
    }

    /** Selects the event given as its JSON record (null clears the selection). */
    public static void setSelectedEvent(JSONObject eventJson) {
        setSelectedEvent(fromJSON(eventJson));
    }

    /** Selects the stored event with this oid; an unknown or null oid clears the selection. */
    public static void setSelectedEvent(String eventOid) {
        setSelectedEvent(eventOid == null ? null : findFirstByOid(Event.class, eventOid));
    }

    // ---------------------------------------------------------------- stored events

    /**
     * The stored events matching the criteria (an SQL where clause, null for all), ordered by start
     * date; preview events only when includePreview is true.
     */
    public static List<Event> getEvents(String criteria, boolean includePreview) {
        String where = criteria;
        if (!includePreview) {
            String notPreview = "(preview IS NULL OR preview = 0)";
            where = TextUtils.isEmpty(criteria) ? notPreview : "(" + criteria + ") AND " + notPreview;
        }
        return findByCriteria(Event.class, where, null, "start_date, name");
    }

    public static List<Event> getDownloadedEvents() {
        return findByCriteria(Event.class, "is_downloaded = 1", null, "start_date, name");
    }

    /**
     * Brings the stored event's downloaded flag in line with its database file and returns it:
     * true when the event's database is on the device. An unknown event gives false.
     */
    public static boolean setIsDownloadedForEvent(String eventOid) {
        Event event = findFirstByOid(Event.class, eventOid);
        if (event == null) {
            return false;
        }
        boolean downloaded = new File(DatabaseHelper.getEventDBFullPathForOid(eventOid)).exists();
        if (event.isDownloaded() != downloaded) {
            event.setIsDownloaded(downloaded);
            event.save();
        }
        return downloaded;
    }

    /** When the event directory (or, for preview, the preview events) was last fetched; epoch if never. */
    public static Date getLastEventDirectorySyncDate(boolean preview) {
        String value = AppSetting.settingValueForName(preview ? LAST_PREVIEW_DIRECTORY_SYNC : LAST_DIRECTORY_SYNC);
        try {
            return new Date(TextUtils.isEmpty(value) ? 0L : Long.parseLong(value));
        } catch (NumberFormatException e) {
            return new Date(0L);
        }
    }

    public static void setLastEventDirectorySyncDate(boolean preview, Date date) {
        AppSetting.saveSettingValueForName(String.valueOf(date.getTime()),
                preview ? LAST_PREVIEW_DIRECTORY_SYNC : LAST_DIRECTORY_SYNC);
    }
}
