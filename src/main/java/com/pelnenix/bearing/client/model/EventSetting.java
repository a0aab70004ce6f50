/*
 * Reads and writes named settings of the selected event through the SyncObject column model.
 * propertyNamesAndTypes adds three columns to the inherited ones, and propertyNames and
 * propertyType are both read from that map. Reads go through SettingsHelper in the event context.
 * A write looks up the row by attribute_name, fills it and saves it, either on the calling thread
 * or on the AsyncTask thread pool. Two static deletes go straight to the database query helper:
 * one removes the rows of one name, the other removes all user-flagged rows.
 */
package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A named value in the selected event's "event_settings" table (one row per attribute_name).
 * Settings saved as user settings (is_user_setting = 1) belong to the signed-in user: they are
 * removed on sign-out and kept when the event database is replaced by a big sync.
 */
@DBContext(DBContext.DBContextType.EVENT)
@DatabaseTable(tableName = "event_settings")
public class EventSetting extends SyncObject {

    private static final String TAG = EventSetting.class.getSimpleName();

    public EventSetting() {
        super();
    }

    public EventSetting(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the inherited columns and appends the three setting columns after them, so
        // their order follows the parent's.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("attribute_name", String.class);
        toReturn.put("attribute_value", String.class);
        toReturn.put("is_user_setting", Boolean.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        // A plain map lookup, so a name that is not a column gives null.
        return propertyNamesAndTypes().get(columnName);
    }

    public static final Parcelable.Creator<EventSetting> CREATOR = new Parcelable.Creator<EventSetting>() {
        @Override
        public EventSetting createFromParcel(Parcel in) {
            return new EventSetting(in);
        }

        @Override
        public EventSetting[] newArray(int size) {
            return new EventSetting[size];
        }
    };

    public String getAttributeValue() {
        return getAsString("attribute_value");
    }

    public static String settingValueForName(String name) {
        // Looks the value up in the event database context through SettingsHelper.
        return SettingsHelper.settingValueForName(name, DBContext.DBContextType.EVENT);
    }

    public static void saveSettingValueForName(Object value, String name) {
        // Saves as a non-user setting, which also clears the user flag on an existing row of that
        // name.
        saveSettingValueForName(value, name, false);
    }

    /** Stores the value's text under the name; userSetting marks it as the signed-in user's. */
    public static void saveSettingValueForName(Object value, String name, boolean userSetting) {
        // Reuses the row already stored under this name, so each name keeps one row;
        // attribute_name is set only on a new row.
        EventSetting setting = findFirstByField(EventSetting.class, "attribute_name", name);
        if (setting == null) {
            setting = new EventSetting();
            setting.put("attribute_name", name);
        }
        // A null value is stored as null; any other object is stored as its toString text, so
        // Integer 5 becomes "5".
        setting.put("attribute_value", value == null ? null : value.toString());
        setting.put("is_user_setting", userSetting);
        try {
            setting.save();
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "saveSettingValueForName", "failed to save setting " + name, e);
        }
    }

    /** Like saveSettingValueForName, off the calling thread. */
    public static void saveSettingValueForNameAsync(final Object value, final String name, final boolean userSetting) {
        // Returns at once; saves queued this way run on a shared pool, so two saves of the same
        // name may finish in either order.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                saveSettingValueForName(value, name, userSetting);
            }
        });
    }

    public static void deleteSettingForName(String name) {
        StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT,
                "event_settings", "attribute_name = ?", new String[]{name});
    }

    /** Removes the signed-in user's settings from the selected event. */
    public static void cleanupOnLogout() {
        // The selection arguments are null because the condition has no placeholders; rows whose
        // is_user_setting is 0 or null are kept.
        StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT,
                "event_settings", "is_user_setting = 1", (String[]) null);
    }
}
