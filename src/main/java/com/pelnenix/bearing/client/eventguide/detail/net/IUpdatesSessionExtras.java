package com.pelnenix.bearing.client.eventguide.detail.net;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Receives the session extras (average rating and check-in count, one JSON object per session)
 * fetched from the hub.
 */
public interface IUpdatesSessionExtras {
    void finishedFetchingExtras(boolean error, ArrayList<JSONObject> extrasObjects);
}
