/*
 * Static lookups that link filter category keys to plural resource ids for their labels and to
 * column names of the filtered activities schema. "full_schedule" and "Bookmarks" have labels but
 * no column. The column map is a BiMap, so a column is turned back into its category through the
 * inverse view.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.text.TextUtils;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VActivitiesFilteredSchema;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ScheduleFilterCategoryMapping implements VActivitiesFilteredSchema {
    private static Map<String, Integer> categoryTypeNameMap = Collections.unmodifiableMap(new HashMap<String, Integer>() {{
        put("full_schedule", R.plurals.schedule_filter_full_schedule);
				put("Bookmarks", R.plurals.schedule_filter_saved);
        put("Speakers", R.plurals.schedule_filter_speakers);
        put("Tracks", R.plurals.schedule_filter_tracks);
        put("Tags", R.plurals.schedule_filter_tags);
    }});

    /**
     * HashBiMap requires distinct values, so adding a category that reuses a column would throw
     * when the class loads.
     */
    private static BiMap<String, String> categoryTypeColumnMap = HashBiMap.create(new HashMap<String, String>() {{
        put("Speakers", COLUMN_SPEAKER_OID);
        put("Tracks", COLUMN_TRACK_OID);
        put("Tags", COLUMN_TAG_OID);
    }});

    public static String getCategoryByFilterColumn(String column) {
        String category = categoryTypeColumnMap.inverse().get(column);
        // An unknown or null column falls back to "full_schedule"; COLUMN_TRACK_OID gives
        // "Tracks".
        return TextUtils.isEmpty(category) ? "full_schedule" : category;
    }

    public static String getFilterColumnByCategory(String category) {
        String column = categoryTypeColumnMap.get(category);
        // Gives an empty string for "full_schedule", "Bookmarks" and any unknown category.
        return column == null ? "" : column;
    }

    public static int getCategoryNameByCategoryKey(String key) {
        Integer nameInt = categoryTypeNameMap.get(key);
        // Returns 0 for an unknown key, and 0 is never a valid resource id, so callers must check
        // for it before loading the plural.
        return (nameInt != null) ? nameInt : 0;
    }
}
