package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;

import com.android.volley.Request.Method;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.Environment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a player's progress for a list of player actions
 */
public class PlayerActionJSON extends JSONRequester {
    private static final String TAG = PlayerActionJSON.class.getSimpleName();

    /* Header for player actions request */
    public static final Map<String, String> HEADERS = new HashMap<>();
    static {
        // HEADERS is static, so every instance built with it shares the same map.
        HEADERS.put("Content-Type", "application/json");
    }

    /* PlayerJSON to request and parse */
    protected JSONObject json;

    /* Event of the game to request the player for */
    private String eventOid;

    /* Player UUID of the game to request the player for */
    private String playerUuid;

    /** Inits the json with optional headers and sends a delete request
     * @param headers The headers to init for the json request
     * @param eventOid The eventOid to init the data with
     * @param playerUuid The player uuid to init the data with
     */
    protected PlayerActionJSON(Map<String, String> headers, String eventOid, String playerUuid) {
        super(headers);
        this.eventOid = eventOid;
        this.playerUuid = playerUuid;
        // The request is sent from the constructor. Method.DELETE selects the Integer overload, so
        // no body is posted.
        this.json = requestJson(Method.DELETE);
    }

    /** Inits this player json with an event OID and player UUID
     * @param eventOid The event OID for which this json is targetting
     * @param playerUuid The player UUID of the player we want to look at
     * @param playerActions The list of player actions to update
     */
    public PlayerActionJSON(String eventOid, String playerUuid, List<PlayerAction> playerActions) {
        super(HEADERS);
        this.eventOid = eventOid;
        this.playerUuid = playerUuid;
        // Posts the built actions. If buildRequest returns null, the method-less Volley
        // constructor sends a GET instead.
        this.json = requestJson(buildRequest(playerActions));
    }

    /** Init this player json with empty json */
    public PlayerActionJSON() { }

    @Override
    public String getUrl() {
        Environment enviro = ApplicationDelegate.getEnvironment();
        String envString = "";
        switch (enviro) {
            case PRODUCTION:
                break;
            default:
                // Production uses the bare path. Any other environment inserts the configured
                // string, e.g. "qa" gives {hub}/game.qa/games/...
                envString = "." + ApplicationDelegate.getContext().getString(R.string.cc_environment);
                break;
        }

        return com.pelnenix.bearing.client.global.service.CompassUriBuilder.getBaseUrl() + "/game" + envString + "/games/" + eventOid + "/players/" + playerUuid + "/actions";
    }

    /**
     * @param currentActions A List of PlayerActions that are to be sent to the server
     * @return A JSON representation of the PlayerActions, or null if it could not be built
     */
    JSONObject buildRequest (List<PlayerAction> currentActions) {
        JSONObject request = null;

        try {
            request = new JSONObject();
            JSONArray actions = new JSONArray();
            Iterator<PlayerAction> iter = currentActions.iterator();

            while (iter.hasNext()) {
                PlayerAction action = iter.next();
                actions.put(action);
            }

            // An empty list still yields {"player_actions": []}.
            request.put("player_actions", actions);


        } catch (JSONException e) {
            CCLogger.warn(TAG, "buildRequest", "Unable to build request - "  + e.getMessage());
            request = null;
        }

        return request;
    }

    /**
     * Validates the resolver; the action response is not stored
     *
     * @throws JSONException thrown if unable to parse the action data
     */
    public void save(ContentResolver contentResolver) throws JSONException {
        // Only the resolver is checked, and nothing from the response is stored.
        if (contentResolver == null) {
            throw new IllegalArgumentException();
        }
    }
}
