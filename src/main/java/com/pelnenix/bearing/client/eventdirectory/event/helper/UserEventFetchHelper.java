package com.pelnenix.bearing.client.eventdirectory.event.helper;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventDirectoryHandler;
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventProvider;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the events the hub offers to the user: the directory (GET /v3/events, answered with
 * {"events": [event, ...]}) and single events (GET /v3/events/{oid}, answered with
 * {"event": event}). The signed-in user's access token goes along, so the hub can add the preview
 * events the user may see.
 */
public class UserEventFetchHelper {
    private static final String TAG = UserEventFetchHelper.class.getSimpleName();

    /** Told on the main thread when a directory fetch has ended. */
    public interface DirectoryCallback {
        void directoryFetched(boolean success, String errorMessage);
    }

    /**
     * Blocking fetch of one event's record; returns the parsed answer ({"event": {...}}) or null on
     * failure. With isPreview the request asks for the preview version of the event.
     */
    public Object synchronouslyFetchEventInfo(String eventOid, Boolean isPreview) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
        builder.appendPath(eventOid);
        builder.appendAccessToken();
        if (isPreview != null && isPreview) {
            builder.appendQueryParameter("preview", "preview");
        }
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(builder.toString());
        if (result == null || result.getError() != null || result.getResult() == null) {
            CCLogger.warn(TAG, "synchronouslyFetchEventInfo", "failed for event " + eventOid + ": "
                    + (result != null ? result.getError() : null));
            return null;
        }
        return result.getResult().getObject();
    }

    /**
     * Fetches the directory in the background and stores its events in the app database, then
     * tells the callback (which may be null).
     */
    public void fetchEventDirectory(final DirectoryCallback callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return synchronouslyFetchEventDirectory();
            }

            @Override
            protected void onPostExecute(String error) {
                if (callback != null) {
                    callback.directoryFetched(error == null, error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Blocking directory fetch; returns null on success, else the error message. */
    public String synchronouslyFetchEventDirectory() {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
        builder.appendAccessToken();
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(builder.toString());
        if (result == null) {
            return "no client";
        }
        HubError error = result.getError();
        if (error != null || result.getResult() == null) {
            CCLogger.warn(TAG, "synchronouslyFetchEventDirectory", "directory fetch failed: " + error);
            return error != null ? error.getMessage() : "empty answer";
        }
        Object body = result.getResult().getObject();
        JSONArray events = body instanceof JSONObject ? ((JSONObject) body).optJSONArray("events") : null;
        if (events == null) {
            return "no events in answer";
        }
        // Stored as the event sync stores them (a stored event keeps its downloaded state and
        // secret); stored events the hub no longer offers go, unless they are downloaded.
        List<String> offered = new ArrayList<String>();
        try {
            for (Event event : new EventDirectoryHandler(true, null, false).parse(body.toString(), EventProvider.getInstance())) {
                offered.add(event.getOid());
            }
        } catch (JSONException e) {
            return e.getMessage();
        }
        for (int i = 0; i < events.length(); i++) {
            EventCache.getInstance().putEvent(events.optJSONObject(i));
        }
        for (Event stored : Event.getEvents(null, true)) {
            if (!offered.contains(stored.getOid()) && !stored.isDownloaded()) {
                stored.delete();
            }
        }
        return null;
    }
}
