package com.pelnenix.bearing.client.eventguide.schedule.schema;

import java.util.Map;

/**
 * A schedule database view: its name and the column behind each logical field ("name", "start",
 * "end", "location_name", "track_name", "track_color", "asset_url", "schedule_item_oid").
 */
public interface IGeneratedScheduleView {
    String getTableName();

    Map<String, String> getFields();
}
