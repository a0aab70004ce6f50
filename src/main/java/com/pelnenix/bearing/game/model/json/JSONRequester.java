package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/*
 * Defines methods subclasses need to implement to make json requests
 */
public abstract class JSONRequester {
    public static final String TAG = JSONRequester.class.getSimpleName();

    /* Request headers */
    private Map<String, String> headers;

    /** Inits this json request with headers
     * @param headers The request headers
     */
    public JSONRequester(Map<String, String> headers) {
        // The map is kept by reference and returned as is by getHeaders. Later changes to it, such
        // as from setAccessTokenHeader, reach requests built after them.
        this.headers = headers;
    }

    /** Inits this json request without headers */
    public JSONRequester() {}

    /** @return The request url of this class */
    public abstract String getUrl();

    /**
     * Attempts to request json from the given url and return a parsed json object
     *
     * @return JSONObject The json returned by the given url
     */
    public JSONObject requestJson() {
        return requestJson(null, null);
    }

    /**
     * Attempts to request json from the given url and return a parsed json object
     *
     * @param post The content to post
     * @return JSONObject The json returned by the given url
     */
    public JSONObject requestJson(final JSONObject post) {
        return requestJson(post, null);
    }

    /**
     * Attempts to request json from the given url and return a parsed json object
     *
     * @param method The request method
     * @return JSONObject The json returned by the given url
     */
    public JSONObject requestJson(final Integer method) {
        // A call with an int such as Method.DELETE boxes it and resolves to this overload, not the
        // JSONObject one.
        return requestJson(null, method);
    }

    /**
     * Attempts to request json from the given url and return a parsed json object
     *
     * @param post The content to post
     * @param method The request method
     * @return JSONObject The json returned by the given url
     */
    public JSONObject requestJson(final JSONObject post, final Integer method) {
        String url = getUrl();

        // Validate the given url can be opened
        if (TextUtils.isEmpty(url)) {
            // An empty url only logs, and the method then returns null like every other failure
            // path.
            CCLogger.warn(TAG, "requestJson", "Unable to request json - url is not defined.");
        }
        else if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            // The future serves as both success and error listener, so a Volley error surfaces
            // from get() as ExecutionException.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest jsonRequest;

            // Custom headers are attached only when the map has entries. A null or empty map
            // leaves Volley's default headers.
            if (headers != null && !headers.isEmpty()) {
                if (method != null) {
                    jsonRequest = new JsonObjectRequest(method, url, post, future, future) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            return headers;
                        }
                    };
                }
                else {
                    // Without an explicit method, Volley picks POST when post is non-null and GET
                    // when it is null.
                    jsonRequest = new JsonObjectRequest(
                            url, post, future, future) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            return headers;
                        }
                    };
                }
            }
            else {
                if (method != null) {
                    jsonRequest = new JsonObjectRequest(method, url, post, future, future);
                }
                else {
                    jsonRequest = new JsonObjectRequest(url, post, future, future);
                }
            }

            NetworkQueue.getInstance().addToRequestQueue(jsonRequest);

            try
            {
                // Blocks the calling thread. Interrupt, request error and timeout all fall through
                // to return null.
                return future.get(10, TimeUnit.SECONDS); // Blocks for at most 10 seconds
            } catch (InterruptedException e) {
                CCLogger.error(TAG, "requestJson", "Unable to request json from " + url + " - request was interrupted.", e);
            } catch (ExecutionException e) {
                CCLogger.error(TAG, "requestJson", "Unable to request json from " + url + " - error during execution.", e);
            } catch (TimeoutException e) {
                CCLogger.error(TAG, "requestJson", "Unable to request json from " + url + " - network request timed out after 10 seconds.", e);
            }
        }
        else {
            CCLogger.warn(TAG, "requestJson", "Unable to request json from " + url + " - network is not available.");
        }

        return null;
    }

    /**
     * Get the access token for the current player associate to the headers of this request.
     *
     * @param contentResolver The resolver to retrieve the player with, only need to call if the player is not already loaded
     * @param eventOid The event oid of the player that should be loaded
     * @param headers The request headers to update
     * @return boolean Whether the given request headers where updated or not
     */
    protected static boolean setAccessTokenHeader(ContentResolver contentResolver, String eventOid, Map<String, String> headers) {
        // The cached player is used first, and the resolver is queried only when none is cached.
        Player player = Player.getCurrentPlayer();
        boolean updated = false;

        if (player == null) {
            Player.loadCurrentPlayer(contentResolver, eventOid);
            player = Player.getCurrentPlayer();
        }

        // With no player, any earlier token is removed so it is not sent again. The method returns
        // true only when a token was set.
        if (player == null) {
            headers.remove("Access-Token");
        }
        else {
            headers.put("Access-Token", player.getAccessToken());
            updated = true;
        }

        return updated;
    }
}
