package com.pelnenix.bearing.client.socialsharing;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

/**
 * Sends the signed-in user's notes to the hub: POST /v3/events/{event}/notes and
 * PUT /v3/events/{event}/notes/{oid} with {"note": {..}, "access_token": ..}, and
 * DELETE /v3/events/{event}/notes/{oid}?access_token=... The hub answers a new note with
 * {"note": {"oid", "created_at", "updated_at"}}. Without a sign-in the note stays on the device
 * only.
 */
public class NotesSharingHubHandler {

    private static final String TAG = NotesSharingHubHandler.class.getSimpleName();

    private final CompassHubHandler handler = new CompassHubHandler();

    public void add(CompassItem compassItem, HttpClientResultCallback delegate) {
        CompassUriBuilder builder = CompassHubHandler.eventUrl("notes");
        if (!canSend(compassItem, builder, "add")) {
            return;
        }
        handler.doCreate(builder.toString(), compassItem, "note", delegate);
    }

    public void update(CompassItem compassItem, HttpClientResultCallback delegate) {
        CompassUriBuilder builder = CompassHubHandler.eventUrl("notes");
        if (!canSend(compassItem, builder, "update")) {
            return;
        }
        builder.appendPath(compassItem.getOid());
        handler.doUpdate(builder.toString(), compassItem, "note", delegate);
    }

    /**
     * Deletes the note on the hub; a note the hub never got (no oid) has nothing to delete.
     */
    public void deleteItem(CompassItem compassItem, HttpClientResultCallback delegate) {
        CompassUriBuilder builder = CompassHubHandler.eventUrl("notes");
        if (!canSend(compassItem, builder, "deleteItem") || compassItem.getOid() == null) {
            return;
        }
        builder.appendPath(compassItem.getOid());
        builder.appendAccessToken();
        handler.doDelete(builder.toString(), delegate);
    }

    private static boolean canSend(CompassItem compassItem, CompassUriBuilder builder, String action) {
        if (compassItem == null || builder == null) {
            return false;
        }
        if (!AuthenticationHelper.isAuthenticated()) {
            CCLogger.warn(TAG, action, "note kept on the device: user is not logged in. compassItem=" + compassItem);
            return false;
        }
        return true;
    }
}
