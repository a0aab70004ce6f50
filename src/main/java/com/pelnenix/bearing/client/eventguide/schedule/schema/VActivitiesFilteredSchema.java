package com.pelnenix.bearing.client.eventguide.schedule.schema;

/**
 * Columns of the full-schedule view (a_v_activity_tracks) that the schedule filter matches on.
 */
public interface VActivitiesFilteredSchema {
    String COLUMN_SPEAKER_OID = "speaker_oid";
    String COLUMN_TRACK_OID = "track_oid";
    String COLUMN_TAG_OID = "tag_oid";
    String COLUMN_BOOKMARK_OID = "bookmark_oid";
}
