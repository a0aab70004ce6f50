/*
 * Describes the full-schedule view: its name, the filter columns it inherits, and a fixed map from
 * the logical field names used by schedule code to this view's columns.
 */
package com.pelnenix.bearing.client.eventguide.schedule.schema;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The full-schedule view a_v_activity_tracks (top-level sessions with location, track, bookmark
 * and my-schedule state).
 */
public class VActivitiesSchema implements IGeneratedScheduleView, VActivitiesFilteredSchema {
    public static final String TABLE_NAME = "a_v_activity_tracks";

    private static final Map<String, String> FIELDS;

    static {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("oid", "oid");
        // Here the session name lives in activity_name, so callers must look up columns through
        // getFields rather than use the logical name.
        fields.put("name", "activity_name");
        fields.put("start", "start_datetime");
        fields.put("end", "end_datetime");
        fields.put("location_name", "location_name");
        fields.put("track_name", "track_name");
        fields.put("track_color", "track_color");
        fields.put("asset_url", "asset_url");
        fields.put("schedule_item_oid", "schedule_item_oid");
        // Built once and wrapped read-only, so every instance shares the same map and callers
        // cannot change it.
        FIELDS = Collections.unmodifiableMap(fields);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Map<String, String> getFields() {
        return FIELDS;
    }
}
