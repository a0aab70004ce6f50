/*
 * Keeps app-wide settings as rows keyed by attribute_name, reached through static helpers. Lookups
 * take the first row with a matching name. Saving reuses that row or creates one, and deleting
 * removes it when present.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A named value in the app database's "app_settings" table (one row per attribute_name).
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "app_settings")
public class AppSetting extends SyncObject {

    public AppSetting() {
        super();
    }

    public AppSetting(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The parent's columns come first and the two setting columns are appended, with insertion
        // order kept by the LinkedHashMap.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("attribute_name", String.class);
        toReturn.put("attribute_value", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Rebuilds the column map on each call and returns its key view.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public static final Parcelable.Creator<AppSetting> CREATOR = new Parcelable.Creator<AppSetting>() {
        @Override
        public AppSetting createFromParcel(Parcel in) {
            return new AppSetting(in);
        }

        @Override
        public AppSetting[] newArray(int size) {
            return new AppSetting[size];
        }
    };

    public void setAttributeName(String name) {
        put("attribute_name", name);
    }

    public String getAttributeValue() {
        return getAsString("attribute_value");
    }

    public void setAttributeValue(String value) {
        put("attribute_value", value);
    }

    /** The stored setting, or null when it is not set. */
    public static AppSetting settingForName(String name) {
        // Only the first match is returned; any further rows with the same name are ignored here.
        return findFirstByField(AppSetting.class, "attribute_name", name);
    }

    public static String settingValueForName(String name) {
        // Reads through SettingsHelper in the APP context rather than through settingForName.
        return SettingsHelper.settingValueForName(name, DBContext.DBContextType.APP);
    }

    /** True when the setting's value is "true" or "1". */
    public static boolean settingEnabledForKey(String key) {
        String value = settingValueForName(key);
        // For example, "TRUE" and "1" enable the setting, while "yes", "0" or an unset value
        // (null) do not.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Arguments are value first, then name.
     */
    public static void saveSettingValueForName(String value, String name) {
        // Updating an existing row rather than inserting avoids a second row for the same name.
        AppSetting setting = settingForName(name);
        if (setting == null) {
            setting = new AppSetting();
            setting.setAttributeName(name);
        }
        setting.setAttributeValue(value);
        setting.save();
    }

    public static void deleteSettingForName(String name) {
        AppSetting setting = settingForName(name);
        // Deleting a name that has no row does nothing.
        if (setting != null) {
            setting.delete();
        }
    }
}
