package com.pelnenix.bearing.net.queue;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResponseHandler;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends create, update and delete requests for hub items. A model is sent as
 * {"<root>": {its columns}, "access_token": ".."}, the root being the model's name in snake case
 * (e.g. "contact"). The callback may be null.
 */
public class CompassHubHandler {

    private static final String TAG = CompassHubHandler.class.getSimpleName();

    /** POSTs the JSON body as given. */
    public void doCreate(String url, JSONObject body, HttpClientResultCallback callback) {
        CompassHttpClient.getInstance().post(url, body, orNone(callback));
    }

    /** POSTs the item. */
    public void doCreate(String url, SyncObject item, HttpClientResultCallback callback) {
        JSONObject body = bodyFor(item, null);
        if (body != null) {
            CompassHttpClient.getInstance().post(url, body, orNone(callback));
        }
    }

    /** POSTs the item under the given root key. */
    public void doCreate(String url, SyncObject item, String rootKey, HttpClientResultCallback callback) {
        JSONObject body = bodyFor(item, rootKey);
        if (body != null) {
            CompassHttpClient.getInstance().post(url, body, orNone(callback));
        }
    }

    public void doUpdate(String url, SyncObject item) {
        doUpdate(url, item, null);
    }

    /** PUTs the item. */
    public void doUpdate(String url, SyncObject item, HttpClientResultCallback callback) {
        JSONObject body = bodyFor(item, null);
        if (body != null) {
            CompassHttpClient.getInstance().put(url, body, orNone(callback));
        }
    }

    /** PUTs the item under the given root key. */
    public void doUpdate(String url, SyncObject item, String rootKey, HttpClientResultCallback callback) {
        JSONObject body = bodyFor(item, rootKey);
        if (body != null) {
            CompassHttpClient.getInstance().put(url, body, orNone(callback));
        }
    }

    /** DELETEs the URL. */
    public void doDelete(String url, HttpClientResultCallback callback) {
        CompassHttpClient.getInstance().delete(url, new CompassHttpResponseHandler(orNone(callback), url));
    }

    /**
     * A hub URL of the selected event: /v3/events/{event}/{segments..}; null without a selected
     * event.
     */
    public static CompassUriBuilder eventUrl(String... segments) {
        String eventOid = Event.getSelectedEventOid();
        if (eventOid == null) {
            return null;
        }
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
        builder.appendPath(eventOid);
        for (String segment : segments) {
            builder.appendPath(segment);
        }
        return builder;
    }

    /**
     * The request body for an item: the item under its root key, with the access token. Null
     * when the item cannot be written as JSON.
     */
    public static JSONObject bodyFor(SyncObject item, String rootKey) {
        if (item == null) {
            return null;
        }
        try {
            JSONObject body = ObjectJSONSerializer.serialize(item,
                    rootKey != null ? rootKey : ObjectJSONSerializer.rootKeyFor(item.getClass()));
            String token = AuthenticationHelper.getLocalAccessToken();
            if (token != null) {
                body.put("access_token", token);
            }
            return body;
        } catch (JSONException e) {
            CCLogger.error(TAG, "bodyFor", "could not write " + item, e);
            return null;
        }
    }

    private static HttpClientResultCallback orNone(HttpClientResultCallback callback) {
        if (callback != null) {
            return callback;
        }
        return new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                CCLogger.warn(TAG, "request failed: " + hubError);
            }
        };
    }
}
