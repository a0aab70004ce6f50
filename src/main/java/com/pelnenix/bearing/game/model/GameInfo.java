/*
 * Converts a game-info JSON object into one ContentValues row of six columns, storing the enabled
 * boolean as 1 or 0; any missing key throws JSONException.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInfo {

    public static ContentValues parse(JSONObject json) throws JSONException {

        ContentValues values = new ContentValues();
        values.put("event_oid", json.getString("event_oid"));
        values.put("enabled", json.getBoolean("enabled") ? 1 : 0);
        values.put("ends_at", json.getString("ends_at"));
        values.put("end_date", json.getString("end_date"));
        values.put("end_time", json.getString("end_time"));
        values.put("time_zone", json.getString("time_zone"));

        return values;
    }
}
