/*
 * Fetches a contact's social connections from the hub, mirrors them in local SocialConnection
 * rows, and posts new connection requests. getSocialConnections makes a blocking GET only when an
 * event URL exists and a user is signed in, and replaces that contact's cached rows with the
 * answer. It then always returns what the local store holds, so a failed or skipped fetch still
 * yields the last known state. connectWith builds the request body from the network and optional
 * request data and sends it through the shared hub request helper.
 */
package com.pelnenix.bearing.client.socialsharing;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SocialConnection;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One-tap social connections with a contact, at the hub:
 * GET /v3/events/{event}/contacts/{contactOid}/social_connections?access_token=.. answers
 * [{"service", "status", "profile_url"}]; POST to the same URL with
 * {"social_connection": {"service", "message"}, "access_token": ..} asks to connect. The answers
 * are cached in "social_connections".
 */
public class OneTapHubHandler {

    private static final String TAG = OneTapHubHandler.class.getSimpleName();

    private final CompassHubHandler handler = new CompassHubHandler();

    /**
     * Blocking. The contact's connections from the hub, cached on the way; the cached ones when
     * the hub cannot be asked.
     */
    public Map<SocialNetwork, SocialConnection> getSocialConnections(String contactOid) {
        CompassUriBuilder builder = CompassHubHandler.eventUrl("contacts", contactOid, "social_connections");
        if (builder != null && AuthenticationHelper.isAuthenticated()) {
            builder.appendAccessToken();
            try {
                Object result = AbstractSyncHelper.synchronousGetJSON(builder.toString());
                // Takes either a bare array or an object that wraps one under
                // "social_connections"; any other answer leaves the cache untouched.
                JSONArray array = result instanceof JSONArray ? (JSONArray) result
                        : result instanceof JSONObject ? ((JSONObject) result).optJSONArray("social_connections") : null;
                if (array != null) {
                    cache(contactOid, array);
                }
            } catch (SyncException e) {
                CCLogger.warn(TAG, "getSocialConnections", "using cached connections: " + e.getMessage());
            }
        }
        // Read back from the store even after a fresh fetch, so entries that cache skipped or
        // could not save are also left out here.
        return cached(contactOid);
    }

    public void connectWith(String contactOid, SocialNetwork socialNetwork, HttpClientResultCallback delegate,
                            Map<CompassItem.RequestDataType, String> requestData) {
        CompassUriBuilder builder = CompassHubHandler.eventUrl("contacts", contactOid, "social_connections");
        // Without an event URL or a network nothing is sent and the delegate is not called.
        if (builder == null || socialNetwork == null) {
            return;
        }
        try {
            JSONObject connection = new JSONObject();
            connection.put("service", socialNetwork.getService());
            if (requestData != null) {
                for (Map.Entry<CompassItem.RequestDataType, String> entry : requestData.entrySet()) {
                    connection.put(entry.getKey().name().toLowerCase(Locale.US), entry.getValue());
                }
            }
            JSONObject body = new JSONObject();
            body.put("social_connection", connection);
            body.put("access_token", AuthenticationHelper.getLocalAccessToken());
            handler.doCreate(builder.toString(), body, delegate);
        } catch (JSONException e) {
            CCLogger.error(TAG, "connectWith", e.getMessage(), e);
        }
    }

    private static void cache(String contactOid, JSONArray array) {
        // Drops every stored row of this contact first, so an empty answer array clears the cache
        // for that contact.
        List<SocialConnection> old = SyncObject.findByCriteria(SocialConnection.class, "contact_oid = ?",
                new String[]{contactOid}, null);
        for (SocialConnection connection : old) {
            connection.delete();
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null || json.optString("service", "").length() == 0) {
                continue;
            }
            SocialConnection connection = SyncObject.fromJSON(SocialConnection.class, json);
            // Entries without a service name are skipped above. The oid is built from contact and
            // service, for example "c42:twitter", so there is one row per contact and service.
            connection.setOid(contactOid + ":" + json.optString("service"));
            connection.setContactOid(contactOid);
            connection.setUpdatedBy("S");
            try {
                connection.save();
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "cache", "could not cache " + json, e);
            }
        }
    }

    private static Map<SocialNetwork, SocialConnection> cached(String contactOid) {
        Map<SocialNetwork, SocialConnection> map = new HashMap<SocialNetwork, SocialConnection>();
        List<SocialConnection> connections = SyncObject.findByCriteria(SocialConnection.class, "contact_oid = ?",
                new String[]{contactOid}, null);
        for (SocialConnection connection : connections) {
            // Services that networkFor does not map are left out; if two rows map to the same
            // network, the later one wins.
            SocialNetwork network = SocialNetwork.networkFor(connection.getService());
            if (network != null) {
                map.put(network, connection);
            }
        }
        return map;
    }
}
