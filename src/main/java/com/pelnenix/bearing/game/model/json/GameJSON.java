package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Category;
import com.pelnenix.bearing.game.model.GameInfo;
import com.pelnenix.bearing.game.model.RuleAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Defines the game json object
 */
public class GameJSON {

    /* GameJSON to request and parse */
    private JSONObject json;

    /** Inits this instance with the given json
     * @param json The json to init with
     */
    public GameJSON(JSONObject json) {
        this.json = json;
    }

    /**
     * Parses the game json and writes the data to the game content provider
     *
     * @throws JSONException thrown if unable to parse the game data
     */
    public void save(ContentResolver contentResolver) throws JSONException {
        // Both the json and the resolver are required.
        if (json == null || contentResolver == null) {
            throw new IllegalArgumentException();
        }

        // Load the game info to determine the event oid
        saveGameInfo(contentResolver);
    }

    /**
     * Parses the game json and inserts the data into the game content provider
     *
     * @param contentResolver The content resolver to insert the data with
     * @throws JSONException thrown if unable to parse the game data
     */
    private void saveGameInfo(ContentResolver contentResolver) throws JSONException {
        // Without a "game" key nothing is written and the existing rows stay.
        if (json.has("game")) {
            JSONObject gameJson = json.getJSONObject("game");
            ContentValues gameinfo = GameInfo.parse(gameJson);
            // This event oid scopes every delete below, so only this event's rows are replaced.
            String eventOid = gameinfo.getAsString("event_oid");

            // Update the game info in the game content provider
            contentResolver.delete(GameContentProvider.getUri("game_info"), "event_oid = ?",  new String[] { eventOid });
            // Delete then insert leaves a single game_info row for the event.
            contentResolver.insert(GameContentProvider.getUri("game_info"), gameinfo);

            // Update the achievements
            if (gameJson.has("achievements")) {
                JSONArray achievementsJSON = gameJson.getJSONArray("achievements");
                // Parsing runs before the delete, so if it throws, the achievements already stored
                // for the event are kept.
                ContentValues[] achievements = Achievement.parse(eventOid, achievementsJSON);
                contentResolver.delete(GameContentProvider.getUri("achievements"), "event_oid = ?",  new String[] { eventOid });
                contentResolver.bulkInsert(GameContentProvider.getUri("achievements"), achievements);
            }

            if (gameJson.has("categories")) {
                JSONArray categoriesJSON = gameJson.getJSONArray("categories");
                ContentValues[] categories = Category.parse(eventOid, categoriesJSON);
                contentResolver.delete(GameContentProvider.getUri("categories"), "event_oid = ?",  new String[] { eventOid });
                contentResolver.bulkInsert(GameContentProvider.getUri("categories"), categories);
            }

            if (gameJson.has("rule_actions")) {
                JSONArray ruleActionsJSON = gameJson.getJSONArray("rule_actions");
                ContentValues[] ruleActions = RuleAction.parse(eventOid, ruleActionsJSON);
                contentResolver.delete(GameContentProvider.getUri("rule_actions"), "event_oid = ?",  new String[] { eventOid });
                contentResolver.bulkInsert(GameContentProvider.getUri("rule_actions"), ruleActions);
            }
        }
    }
}
