/*
 * Represents the current user's own leaderboard row as a LeaderboardPlayer. Its parse differs from
 * the parent's: a null rank becomes -1 and a null avatar stays null. loadForLeaderboard logs any
 * parse failure and returns null.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentValues;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class Me extends LeaderboardPlayer {

    private static final String TAG = Me.class.getSimpleName();

    public Me(ContentValues values) {
        super(values);
    }

    public static ContentValues parse(JSONObject json) throws JSONException {

        ContentValues values = new ContentValues(5);
        values.put("name", (json.isNull("name") ? null : json.getString("name")));
        values.put("score", json.getInt("score"));
        values.put("avatar_url", (json.isNull("avatar_url") ? null : json.getString("avatar_url")));
        // -1 marks an unranked user, and isInTop10 then reports false.
        values.put("rank", (json.isNull("rank") ? -1 : json.getInt("rank")));
        values.put("oid", (json.isNull("oid") ? null : json.getString("oid")));

        return values;
    }

    public static Me loadForLeaderboard(JSONObject json) {

        Me me = null;

        try {

            me = new Me(parse(json));

        } catch (JSONException e) {

            CCLogger.warn(TAG, "loadForLeaderboard", "Unable to load me, could not parse json = " + json + " - " + e.getMessage());
        }

        return me;
    }

    /**
     * True only for ranks 1 through 10; the -1 placeholder and any rank from 11 up fall outside.
     */
    public boolean isInTop10() {
        return getRank() >= 1 && getRank() <= 10;
    }
}
