/*
 * Builds the event's check-in URL and hands the item to the shared hub request helper, but only
 * when both exist and a user is signed in.
 */
package com.pelnenix.bearing.client.socialsharing;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

/**
 * Sends a check-in to the hub: POST /v3/events/{event}/checkins with
 * {"checkin": {"entity_table_name", "entity_record_oid", ..}, "access_token": ..}. Without a
 * sign-in the check-in is kept on the device only.
 */
public class CheckinHubHandler {

    private static final String TAG = CheckinHubHandler.class.getSimpleName();

    private final CompassHubHandler handler = new CompassHubHandler();

    public void add(CompassItem compassItem, HttpClientResultCallback delegate) {
        CompassUriBuilder builder = CompassHubHandler.eventUrl("checkins");
        // A missing item or no event URL ends the call silently; the delegate is not called.
        if (compassItem == null || builder == null) {
            return;
        }
        if (!AuthenticationHelper.isAuthenticated()) {
            CCLogger.warn(TAG, "add", "check-in kept on the device: user is not logged in. compassItem=" + compassItem);
            return;
        }
        // "checkin" is the key the item is wrapped under in the request body.
        handler.doCreate(builder.toString(), compassItem, "checkin", delegate);
    }
}
