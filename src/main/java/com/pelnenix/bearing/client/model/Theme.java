package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The theme of an event: one row of the event's "themes" table whose theme_json column holds the
 * hub's theme document, {"theme": {"colors": {name: {"value": "#RRGGBB"}}, "images": {key: {...}}}}.
 * Until a theme has been synced, the theme.json unpacked with the event's assets is used. The
 * parsed theme of the selected event is cached; refreshCachedThemeJson re-reads it.
 */
@DatabaseTable(tableName = "themes")
public class Theme extends SyncObject {
    private static final String TAG = Theme.class.getSimpleName();

    private static final Object cacheLock = new Object();
    private static JSONObject cachedThemeJson;
    /** Oid of the event whose theme is cached; null when nothing is cached. */
    private static String cachedEventOid;

    public Theme() {
        super();
    }

    public Theme(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("theme_json", String.class);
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

    public static final Parcelable.Creator<Theme> CREATOR = new Parcelable.Creator<Theme>() {
        @Override
        public Theme createFromParcel(Parcel in) {
            return new Theme(in);
        }

        @Override
        public Theme[] newArray(int size) {
            return new Theme[size];
        }
    };

    public String getColThemeJson() {
        return getAsString("theme_json");
    }

    public void setColThemeJson(String themeJson) {
        put("theme_json", themeJson);
    }

    /** The selected event's theme row, or a new (unsaved) one when the event has none. */
    public static Theme getEventTheme() {
        Theme theme = SyncObject.findFirstByCriteria(Theme.class, null);
        return theme != null ? theme : new Theme();
    }

    /** The selected event's theme document (cached), or null when there is none. */
    public static JSONObject getThemeAsJson() {
        Event event = Event.getSelectedEvent();
        String eventOid = event == null ? null : event.getOid();
        if (eventOid == null) {
            return null;
        }
        synchronized (cacheLock) {
            if (!eventOid.equals(cachedEventOid)) {
                cachedThemeJson = loadThemeJson();
                cachedEventOid = eventOid;
            }
            return cachedThemeJson;
        }
    }

    /** Forgets the cached theme and reads the selected event's theme again. */
    public static void refreshCachedThemeJson() {
        synchronized (cacheLock) {
            cachedEventOid = null;
            cachedThemeJson = null;
        }
        getThemeAsJson();
    }

    private static JSONObject loadThemeJson() {
        String json = null;
        try {
            json = getEventTheme().getColThemeJson();
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "loadThemeJson", "cannot read the themes table: " + e.getMessage());
        }
        if (TextUtils.isEmpty(json)) {
            json = readBundledThemeJson();
        }
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            CCLogger.error(TAG, "loadThemeJson", "failed to parse the theme", e);
            return null;
        }
    }

    /** theme.json in the selected event's asset folder, or null. */
    private static String readBundledThemeJson() {
        String folder = FileManager.getEventAssetAbsolutePath();
        File file = folder == null ? null : new File(folder, "theme.json");
        if (file == null || !file.isFile()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        try {
            InputStream in = new FileInputStream(file);
            Reader reader = new InputStreamReader(in, "UTF-8");
            try {
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    builder.append(buffer, 0, read);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "readBundledThemeJson", "failed to read " + file, e);
            return null;
        }
        return builder.toString();
    }
}
