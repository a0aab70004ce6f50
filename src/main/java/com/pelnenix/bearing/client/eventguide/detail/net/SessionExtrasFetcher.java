/*
 * Builds the hub URL for one session's extras, sends a GET through the shared HTTP client with
 * this object as the callback, and turns the reply into a list of JSON objects for the receiver.
 * Failures reach the receiver as an error with a null list. Replies reach it as no error with a
 * non-null list.
 */
package com.pelnenix.bearing.client.eventguide.detail.net;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Fetches a session's extras from the hub: GET /v3/events/{event}/activities/extras?oids={oid}
 * answers a JSON array of {"oid", "average_rating", "checkin_count"}.
 */
public class SessionExtrasFetcher implements HttpClientResultCallback {
    private final IUpdatesSessionExtras receiver;

    public SessionExtrasFetcher(IUpdatesSessionExtras receiver) {
        this.receiver = receiver;
    }

    public void fetchExtrasForOid(String oid) {
        Event event = Event.getSelectedEvent();
        // Without a selected event or an oid, the error is reported at once on the calling thread
        // and no request is made.
        if (event == null || oid == null) {
            receiver.finishedFetchingExtras(true, null);
            return;
        }
        String url = new CompassUriBuilder(CompassUriBuilder.getBaseUrl())
                .appendPath("v3").appendPath("events").appendPath(event.getOid())
                .appendPath("activities").appendPath("extras")
                .appendQueryParameter("oids", oid).toString();
        // The answer comes back through didFinishRequest or didFinishWithError below.
        CompassHttpClient.getInstance().get(url, this);
    }

    @Override
    public void didStartRequest() {
    }

    @Override
    public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
        // The status code is not read. An array keeps only its object entries, so [{"oid":"a"}, 3]
        // gives one extra. A lone object gives a one-item list, and any other result gives an
        // empty list.
        ArrayList<JSONObject> extras = new ArrayList<JSONObject>();
        if (result instanceof JSONArray) {
            JSONArray array = (JSONArray) result;
            for (int i = 0; i < array.length(); i++) {
                JSONObject extra = array.optJSONObject(i);
                if (extra != null) {
                    extras.add(extra);
                }
            }
        } else if (result instanceof JSONObject) {
            extras.add((JSONObject) result);
        }
        receiver.finishedFetchingExtras(false, extras);
    }

    @Override
    public void didFinishWithError(HubError error) {
        receiver.finishedFetchingExtras(true, null);
    }
}
