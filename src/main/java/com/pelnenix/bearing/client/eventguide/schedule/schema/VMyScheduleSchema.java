package com.pelnenix.bearing.client.eventguide.schedule.schema;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The my-schedule view a_v_my_schedule_activity_tracks: one row per schedule item, with the
 * session's data for added sessions and the item's own for appointments. A row's oid is its
 * schedule item's oid.
 */
public class VMyScheduleSchema implements IGeneratedScheduleView {
    public static final String TABLE_NAME = "a_v_my_schedule_activity_tracks";

    private static final Map<String, String> FIELDS;

    static {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("oid", "oid");
        fields.put("name", "name");
        fields.put("start", "start_datetime");
        fields.put("end", "end_datetime");
        fields.put("location_name", "location_name");
        fields.put("track_name", "track_name");
        fields.put("track_color", "track_color");
        fields.put("asset_url", "asset_url");
        fields.put("schedule_item_oid", "oid");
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
