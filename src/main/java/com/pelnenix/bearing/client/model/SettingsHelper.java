package com.pelnenix.bearing.client.model;

import android.database.Cursor;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * Reads a named setting from the app database (app_settings) or the selected event's database
 * (event_settings).
 */
public final class SettingsHelper {

    private SettingsHelper() {
    }

    static String tableFor(DBContext.DBContextType type) {
        return type == DBContext.DBContextType.APP ? "app_settings" : "event_settings";
    }

    /** The setting's value, or null when it is not set. */
    public static String settingValueForName(String name, DBContext.DBContextType type) {
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(type, tableFor(type),
                new String[]{"attribute_value"}, "attribute_name = ?", new String[]{name}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
