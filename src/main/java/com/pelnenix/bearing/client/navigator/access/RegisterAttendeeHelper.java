/*
 * Registers the signed-in user for the selected event by POSTing to the hub and reports the
 * outcome through three hooks that a subclass fills in. didStart runs when the request starts,
 * then either didFinish or didFail. On success the user is updated off the main thread, and only
 * then are the broadcast sent and didFinish called. Without a selected event the call fails at
 * once, without a request and without didStart.
 */
package com.pelnenix.bearing.client.navigator.access;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the signed-in user as an attendee of the selected event at the hub:
 * POST {hub}/v3/events/{event}/attendees?access_token=.. with {"attendee": {"is_public": ..}}.
 * On success the user is reloaded from the hub (so the new event association is known) and
 * "com.pelnenix.userAddedToAttendeeList" is broadcast before didFinish.
 */
public abstract class RegisterAttendeeHelper {

    private static final String TAG = RegisterAttendeeHelper.class.getSimpleName();

    public abstract void didStart();

    protected abstract void didFinish();

    protected abstract void didFail(HubError hubError);

    /**
     * @param isPublic whether the user is listed publicly in the attendee list.
     */
    public void registerAttendee(boolean isPublic) {
        String eventOid = Event.getSelectedEventOid();
        // TextUtils.isEmpty treats both null and "" as no selected event.
        if (TextUtils.isEmpty(eventOid)) {
            // didFail runs synchronously on the caller's thread here, so a subclass may get
            // didFail without ever getting didStart.
            didFail(CompassHttpClient.parseError(null, new IllegalStateException("no selected event")));
            return;
        }

        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.getBaseUrl());
        builder.appendPath("v3").appendPath("events").appendPath(eventOid).appendPath("attendees");
        builder.appendAccessToken();

        JSONObject body = new JSONObject();
        try {
            JSONObject attendee = new JSONObject();
            attendee.put("is_public", isPublic);
            body.put("attendee", attendee);
        } catch (JSONException e) {
            CCLogger.error(TAG, "registerAttendee", "unable to build request: " + e.getMessage());
        }

        CompassHttpClient.getInstance().post(builder.toString(), body, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                didStart();
            }

            @Override
            public void didFinishRequest(int requestStatusCode, HttpHeaders headers, Object rawResult) {
                // updateSynchronously blocks, so it runs in an AsyncTask rather than on the
                // callback's thread. THREAD_POOL_EXECUTOR keeps it from waiting behind other
                // AsyncTasks on the default serial executor.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Reload the user so that it is associated with the event.
                        User.getInstance().updateSynchronously();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // onPostExecute runs on the main thread after the update has returned, so
                        // receivers of the broadcast and didFinish see the reloaded user. The
                        // broadcast is sent before didFinish.
                        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                                .sendBroadcast(new Intent("com.pelnenix.userAddedToAttendeeList"));
                        didFinish();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                // hubError may be null, so the message is read only when it is present.
                CCLogger.warn(TAG, "registerAttendee", "registration failed: " + (hubError != null ? hubError.getMessage() : null));
                didFail(hubError);
            }
        });
    }
}
