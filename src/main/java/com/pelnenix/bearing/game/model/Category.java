package com.pelnenix.bearing.game.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.game.content.ValueStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An achievement category of the game (row of the categories table); groups the achievements in
 * the my-progress list.
 */
public class Category {

    private ValueStore values = new ValueStore();

    public Category(ContentValues values) {
        this.values.setValues(values);
    }

    /**
     * Turns each server category into one row for the event. Every key is required.
     */
    public static ContentValues[] parse(String eventOid, JSONArray json) throws JSONException {
        ContentValues[] categories = new ContentValues[json.length()];

        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonObject = json.getJSONObject(i);
            categories[i] = new ContentValues(4);
            categories[i].put("event_oid", eventOid);
            categories[i].put("uid", jsonObject.getString("uid"));
            categories[i].put("name", jsonObject.getString("name"));
            categories[i].put("position", jsonObject.getInt("position"));
        }

        return categories;
    }

    /**
     * Reads every row of a categories cursor (columns uid and name) in cursor order. The cursor is
     * left open for its owner.
     */
    public static List<Category> loadForAchievementsList(Cursor cursor) {
        List<Category> categories = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            int uidIndex = cursor.getColumnIndex("uid");
            int nameIndex = cursor.getColumnIndex("name");
            do {
                ContentValues values = new ContentValues(2);
                values.put("uid", cursor.getString(uidIndex));
                values.put("name", cursor.getString(nameIndex));
                categories.add(new Category(values));
            } while (cursor.moveToNext());
        }

        return categories;
    }

    public String getUid() {
        return values.getAsString("uid");
    }

    public String getName() {
        return values.getAsString("name");
    }
}
