package com.pelnenix.bearing.game.model;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rule of the game: an achievement is earned by performing the trigger action the given number
 * of times (row of the rule_actions table).
 */
public class RuleAction {

    /**
     * Turns each server rule action into one row for the event. A missing "times" counts as one.
     */
    public static ContentValues[] parse(String eventOid, JSONArray json) throws JSONException {
        ContentValues[] ruleActions = new ContentValues[json.length()];

        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonObject = json.getJSONObject(i);
            ruleActions[i] = new ContentValues(4);
            ruleActions[i].put("event_oid", eventOid);
            ruleActions[i].put("achievement_uid", jsonObject.getString("achievement_uid"));
            ruleActions[i].put("trigger_name", jsonObject.getString("trigger_name"));
            ruleActions[i].put("times", jsonObject.optInt("times", 1));
        }

        return ruleActions;
    }
}
