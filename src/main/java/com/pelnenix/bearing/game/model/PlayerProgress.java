package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Defines specific player progress
 */
public class PlayerProgress {

    /* Stored column values */
    private ValueStore values = new ValueStore();

    /** Inits this instance with the given values
     * @param values The values to init with
     */
    public PlayerProgress(ContentValues values) {
        this.values.setValues(values);
    }

    /**
     * Parses the given JSONObject into player progress contentValues to store in the PlayerProgress game table
     *
     * @param eventOid The event oid to associate
     * @param playerUUID The player uuid to associate
     * @param progressJSON The json to parse
     * @return PlayerProgress values to store in the player progress tables
     */
    public static ContentValues parse(String eventOid, String playerUUID, JSONObject progressJSON) throws JSONException {
        // Sized for the six columns every progress row carries. The event and player come from the
        // caller, not from the JSON.
        ContentValues values = new ContentValues(6);
        values.put("event_oid", eventOid);
        values.put("player_uuid", playerUUID);

        // A missing or JSON-null achievement_uid or trigger_name is stored as null rather than
        // throwing.
        values.put("achievement_uid", progressJSON.isNull("achievement_uid") ? null : progressJSON.getString("achievement_uid"));

        values.put("trigger_name", !progressJSON.isNull("trigger_name") ? progressJSON.getString("trigger_name") : null);

        // total and completed are required. getInt throws JSONException when either is missing or
        // not numeric, which ends the whole parse.
        values.put("total", progressJSON.getInt("total"));

        values.put("completed", progressJSON.getInt("completed"));

        return values;
    }

    /**
     * Loads the uncompleted player progress for the given event oid, player uuid and trigger name
     *
     * @param contentResolver The content resolver to query the database
     * @param eventOid The event oid to associate
     * @param playerUUID The player uuid to associate
     * @param triggerName The trigger name to load for
     * @return The list of uncompleted player progress
     */
    public static List<PlayerProgress> loadUncompletedProgress(ContentResolver contentResolver, String eventOid, String playerUUID, PlayerAction.TriggerName triggerName) {
        // Only rows with completed below total come back, so 2 of 3 is returned while 3 of 3 is
        // skipped. The trigger is matched by its enum constant name.
        Cursor cursor = contentResolver.query(GameContentProvider.getUri("player_progress"),
                new String[] {
                    "achievement_uid",
                    "trigger_name",
                    "completed",
                    "total",
                },
                "event_oid = ? and player_uuid = ? and trigger_name = ? and completed < total",
                new String[] { eventOid, playerUUID, triggerName.name() },
                null);

        List<PlayerProgress> playerProgress = new ArrayList<>();

        try {
            // The query may return a null cursor. Both that and an empty result give an empty
            // list, never null.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues(6);
                    // event_oid and player_uuid are not selected, so they are copied from the
                    // arguments. Each instance then holds all six columns that update() writes
                    // back.
                    values.put("event_oid", eventOid);
                    values.put("player_uuid", playerUUID);

                    DatabaseUtils.cursorStringToContentValues(cursor, "achievement_uid", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "trigger_name", values);
                    DatabaseUtils.cursorIntToContentValues(cursor, "completed", values);
                    DatabaseUtils.cursorIntToContentValues(cursor, "total", values);

                    playerProgress.add(new PlayerProgress(values));
                } while (cursor.moveToNext());
            }
        }
        finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return playerProgress;
    }

    /** @return the eventOid value */
    public String getEventOid() {
        return this.values.getAsString("event_oid");
    }

    /** @return the playerUuid value */
    public String getPlayerUuid() {
        return this.values.getAsString("player_uuid");
    }

    /** @return the achievementUid value */
    public String getAchievementUid() {
        return this.values.getAsString("achievement_uid");
    }

    /** @return the triggerName value */
    public String getTriggerName() {
        return this.values.getAsString("trigger_name");
    }

    /** @return the completedCount value */
    public int getCompleted() {
        return this.values.getAsInteger("completed");
    }

    /** @return the totalCount value */
    public int getTotal() {
        return this.values.getAsInteger("total");
    }

    /**
     * Increments the completed column of the current player progress and updates the contentValues store
     *
     * @param contentResolver The content resolver to update the player progress
     */
    public void update(ContentResolver contentResolver) {
        ContentValues values = new ContentValues(6);

        String eventOid = getEventOid();
        String playerUuid = getPlayerUuid();
        String achievementUid = getAchievementUid();

        values.put("event_oid", eventOid);
        values.put("player_uuid", playerUuid);
        values.put("achievement_uid", achievementUid);
        values.put("trigger_name", getTriggerName());
        // Writes one more than the held count, e.g. 2 of 5 becomes 3 of 5. This instance's own
        // values are left as they were, so getCompleted still returns 2 afterward.
        values.put("completed", getCompleted() + 1);
        values.put("total", getTotal());

        // Every row matching event, player and achievement uid gets these values. trigger_name is
        // not part of the match.
        contentResolver.update(GameContentProvider.getUri("player_progress"), values, "event_oid = ? and player_uuid = ? and achievement_uid = ?", new String[] { eventOid, playerUuid, achievementUid });
    }
}
