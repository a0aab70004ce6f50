package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerProgress;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.Environment;
import com.pelnenix.util.StringUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Defines a player's progress
 */
public class PlayerJSON extends JSONRequester {
    private static final String TAG = PlayerJSON.class.getSimpleName();

    /* Header for player request */
    public static final Map<String, String> HEADERS = new HashMap<>();
    static {
        HEADERS.put("Content-Type", "application/json");
        HEADERS.put("Cache-Control", "no-cache");
    }

    /* PlayerJSON to request and parse */
    private JSONObject json;

    /* Event of the game to request the player for */
    private String eventOid;

    /* Player UUID of the game to request the player for */
    private String playerUUID;


    /** Inits this player json with the given json
     * @param json The json to init the data with
     */
    public PlayerJSON(JSONObject json) {
        // Built from the given json only: no headers are set and no request is sent.
        this.json = json;
    }

    /** Inits this player json with an event OID and optional player UUID
     * @param eventOid The event OID for which this json is targetting
     * @param playerUUID The player UUID of the player we want to look at
     */
    public PlayerJSON(String eventOid, String playerUUID) {
        super(HEADERS);
        this.eventOid = eventOid;
        this.playerUUID = playerUUID;
        // post is null, so Volley sends a GET. With an empty playerUUID the url ends at /players.
        this.json = requestJson();
    }

    /** Inits this player json with an event OID and player data
     * @param eventOid The event OID for which this json is targetting
     * @param player The player data to register
     */
    public PlayerJSON(String eventOid, JSONObject player) {
        super(HEADERS);
        this.eventOid = eventOid;
        // No player uuid is set, so the player data is posted to the /players collection url.
        this.json = requestJson(player);
    }

    /** Inits this player json with an event OID
     * @param eventOid The event OID for which this json is targetting
     */
    public PlayerJSON(String eventOid) {
        super(HEADERS);
        this.eventOid = eventOid;
        // The empty object is a non-null body, so Volley sends a POST with "{}" rather than a GET.
        this.json = requestJson(new JSONObject());
    }

    @Override
    public String getUrl() {
        Environment enviro = ApplicationDelegate.getEnvironment();
        String envString = "";
        switch (enviro) {
            case PRODUCTION:
                break;
            default:
                envString = "." + ApplicationDelegate.getContext().getString(R.string.cc_environment);
                break;
        }

        // e.g. event "E1" and uuid "U1" give .../games/E1/players/U1. A null or empty uuid drops
        // the last segment.
        return com.pelnenix.bearing.client.global.service.CompassUriBuilder.getBaseUrl() + "/game" + envString + "/games/" + eventOid + "/players" + (!TextUtils.isEmpty(playerUUID) ? "/" + playerUUID : "");
    }

    /**
     * Parses the player json and writes the data to the game content provider
     *
     * @throws JSONException thrown if unable to parse the player data
     */
    public void save(ContentResolver contentResolver) throws JSONException {
        if (json == null || contentResolver == null) {
            throw new IllegalArgumentException();
        }

        // Load the player to determine the event oid
        if (json.has("player")) {
            JSONObject playerJSON = json.getJSONObject("player");
            // The event oid comes from the response, not from this instance's field. getString
            // throws JSONException when it is absent.
            String eventOid = playerJSON.getString("event_oid");
            ContentValues player = Player.parse(playerJSON);

            // Update the player in the game content provider
            contentResolver.delete(GameContentProvider.getUri("player"), "event_oid = ?",  new String[] { eventOid });
            // Delete then insert leaves a single player row for the event.
            contentResolver.insert(GameContentProvider.getUri("player"), player);

            // Update the player progress in the game content provider
            if (playerJSON.has("progress")
                    && !StringUtility.isNullOrEmpty(playerJSON.opt("uuid"))) {
                Object uuid = playerJSON.opt("uuid");
                JSONArray progressJsonArray = playerJSON.getJSONArray("progress");

                try {
                    // Clears all progress for the event, whatever the player, before inserting the
                    // new set. An empty array leaves none.
                    contentResolver.delete(GameContentProvider.getUri("player_progress"), "event_oid = ?",  new String[] { eventOid });

                    int progressSize = progressJsonArray.length();
                    ContentValues[] playerProgresses = new ContentValues[progressSize];
                    for (int x = 0; x < progressSize; x++) {
                        JSONObject progressJson = progressJsonArray.getJSONObject(x);
                        playerProgresses[x] = PlayerProgress.parse(eventOid, uuid.toString(), progressJson);
                    }

                    contentResolver.bulkInsert(GameContentProvider.getUri("player_progress"), playerProgresses);
                } catch (SQLiteException e) {
                    // Only SQLite errors are caught here. A JSONException from a progress entry
                    // still propagates to the caller.
                    CCLogger.error(TAG, "save", "There was an error saving the player progress.", e);
                }
            }
        }
    }
}
