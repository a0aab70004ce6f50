/*
 * Holds one achievement's title, points and completion text in a ValueStore, and builds it from
 * ContentValues, from explicit fields or from a Parcel. The static parse turns a JSON array into
 * ContentValues rows for the achievements table, and load reads one row back by event and uid
 * through the ContentResolver. The getters read the same three keys whichever way the object was
 * built. Parcel writing and reading must keep the same field order: title, points, then tip.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Achievement implements Parcelable {

    /**
     * Backs every getter; the explicit and Parcel constructors fill it with only the three keys
     * the getters read.
     */
    private ValueStore values = new ValueStore();

    public Achievement(ContentValues contentValues) {
        this.values.setValues(contentValues);
    }

    /**
     * Uses the same column keys as parse and load, so getters behave alike for built, parceled and
     * loaded achievements.
     */
    public Achievement(String title, int points, String tip) {

        ContentValues achievement = new ContentValues(3);
        achievement.put("completion_title", title);
        achievement.put("points", points);
        achievement.put("completion_text", tip);

        this.values.setValues(achievement);
    }

    /**
     * Default achievement
     */
    public Achievement() {
        this("You made it! Welcome!", 2000, "First things first: Check out the schedule to plan your agenda.");
    }

    /**
     * Reads in exactly the order writeToParcel writes (string, int, string); changing one side
     * alone would misread the parcel.
     */
    private Achievement(Parcel in) {
        this(in.readString(), in.readInt(), in.readString());
    }

    public String getTitle() {
        return values.getAsString("completion_title");
    }

    public int getPoints() {
        // Unboxes to int, so a points key that is absent or null throws NullPointerException;
        // every constructor path here puts points.
        return values.getAsInteger("points");
    }

    public String getDisplayPoints() {
        // Groups digits by the default locale and prefixes a plus sign, e.g. 2000 gives "+2,000"
        // in a US English locale.
        return "+" + NumberFormat.getInstance().format(getPoints());
    }

    public String getTip() {
        return values.getAsString("completion_text");
    }

    public long getDisplayTime() {
        // Allows 0.07 seconds per character of title, points and tip combined, with a floor of
        // 3000 ms: 100 characters give 7000 ms, while 30 characters give 2100 ms and so return
        // 3000.
        return Math.max(3000, (long) (((getTitle() + getDisplayPoints() + getTip()).length() * 0.07f) * 1000f));
    }

    /**
     * Builds one eight-column row per array element, each stamped with eventOid; a missing key
     * makes getString or getInt throw JSONException, and nothing is returned.
     */
    public static ContentValues[] parse(String eventOid, JSONArray json) throws JSONException {

        ContentValues[] achievements = new ContentValues[json.length()];

        for (int i = 0; i < json.length(); i++) {

            JSONObject jsonObject = json.getJSONObject(i);
            achievements[i] = new ContentValues(8);
            achievements[i].put("event_oid", eventOid);
            achievements[i].put("uid", jsonObject.getString("uid"));
            achievements[i].put("category_uid", jsonObject.getString("category_uid"));
            achievements[i].put("name", jsonObject.getString("name"));
            achievements[i].put("completion_title", jsonObject.getString("completion_title"));
            achievements[i].put("completion_text", jsonObject.getString("completion_text"));
            achievements[i].put("points", jsonObject.getInt("points"));
            achievements[i].put("position", jsonObject.getInt("position"));
        }

        return achievements;
    }

    /**
     * Returns null when the cursor is null or no row matches; only the first matching row is used,
     * and only the three columns the getters need are queried.
     */
    public static Achievement load(ContentResolver contentResolver, String eventOid, String uid) {

        Achievement achievement = null;

        Cursor cursor = contentResolver.query(GameContentProvider.getUri("achievements"),
                new String[]{"completion_title", "points", "completion_text"},
                "event_oid = ? and uid = ?",
                new String[]{eventOid, uid}, null);

        try {

            if (cursor != null && cursor.moveToFirst()) {

                ContentValues achievementValues = new ContentValues(3);

                DatabaseUtils.cursorStringToContentValues(cursor, "completion_title", achievementValues);
                DatabaseUtils.cursorIntToContentValues(cursor, "points", achievementValues);
                DatabaseUtils.cursorStringToContentValues(cursor, "completion_text", achievementValues);

                achievement = new Achievement(achievementValues);
            }

        } finally {

            // Runs in finally so the cursor is closed even when reading a column throws.
            if (cursor != null) {

                cursor.close();
            }
        }

        return achievement;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(getTitle());
        dest.writeInt(getPoints());
        dest.writeString(getTip());
    }

    /**
     * Required by Parcelable to rebuild instances; it delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<Achievement> CREATOR = new Parcelable.Creator<Achievement>() {

        @Override
        public Achievement createFromParcel(Parcel parcel) {
            return new Achievement(parcel);
        }

        @Override
        public Achievement[] newArray(int size) {
            return new Achievement[size];
        }
    };
}
