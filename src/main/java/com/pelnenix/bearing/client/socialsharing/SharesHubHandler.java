package com.pelnenix.bearing.client.socialsharing;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

/**
 * Sends the share of an event entity to the hub, which posts it to the event compass and the
 * chosen social networks: POST /v3/events/{event}/shares with
 * {"share": {"entity_table_name", "entity_record_oid", "message", "social_networks", ..},
 * "access_token": ..}.
 */
public class SharesHubHandler {

    private static final String TAG = SharesHubHandler.class.getSimpleName();

    private final CompassHubHandler handler = new CompassHubHandler();

    public void add(CompassItem compassItem, HttpClientResultCallback delegate) {
        CompassUriBuilder builder = CompassHubHandler.eventUrl("shares");
        if (compassItem == null || builder == null) {
            return;
        }
        if (!AuthenticationHelper.isAuthenticated()) {
            CCLogger.warn(TAG, "add", "share not sent: user is not logged in. compassItem=" + compassItem);
            return;
        }
        handler.doCreate(builder.toString(), compassItem, "share", delegate);
    }
}
