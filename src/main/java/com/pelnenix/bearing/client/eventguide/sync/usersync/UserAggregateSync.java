/*
 * Runs one sync of the user's group memberships for the selected event. sync checks the shared
 * interrupt flag, builds the user_aggregate URL, fetches it, checks the flag again and hands a
 * JSON object answer to apply, which stores the group oids and notifies two list URIs of the
 * event. A failed fetch is only logged, so the done message still goes out. An interrupt is thrown
 * by checkInterrupt as InterruptedException, which leaves sync before the done message is sent.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import android.content.ContentResolver;
import android.os.Messenger;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.UserGroup;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downsync task: fetches what the hub holds about the signed-in user in the selected event,
 * GET /v3/events/{event}/user_aggregate?access_token=.. answering
 * {"user_groups": ["oid", ..]}, and applies it: the user group memberships, which gate
 * group-restricted content.
 */
public class UserAggregateSync implements ISyncTask {

    private static final String TAG = UserAggregateSync.class.getSimpleName();

    /**
     * This flag is shared with whoever created the task. It may be null, in which case interrupt
     * and checkInterrupt do nothing. Nothing in this class clears it once it is set.
     */
    private final AtomicBoolean interrupt;

    public UserAggregateSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        checkInterrupt();
        Event event = Event.getSelectedEvent();
        // Without a selected event or a signed-in user nothing is fetched, but the done message
        // below is still sent.
        if (event != null && AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
            builder.appendPath(event.getOid());
            builder.appendPath("user_aggregate");
            builder.appendAccessToken();
            try {
                Object result = AbstractSyncHelper.synchronousGetJSON(builder.toString());
                // The flag is checked again after the blocking fetch, so an interrupt raised
                // meanwhile stops the task before anything is written.
                checkInterrupt();
                // An answer that is not a JSON object, such as an array, is ignored.
                if (result instanceof JSONObject) {
                    apply(event, (JSONObject) result);
                }
            } catch (SyncException e) {
                CCLogger.warn(TAG, "sync", "user aggregate sync failed: " + e.getMessage());
            }
        }
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    private void apply(Event event, JSONObject aggregate) {
        // A missing or non-array user_groups leaves the stored groups untouched. An empty array
        // still passes an empty list on.
        JSONArray groups = aggregate.optJSONArray("user_groups");
        if (groups != null) {
            List<String> groupOids = new ArrayList<String>();
            for (int i = 0; i < groups.length(); i++) {
                // Entries that optString cannot give as a string come back null and are skipped.
                String oid = groups.optString(i, null);
                if (oid != null) {
                    groupOids.add(oid);
                }
            }
            // The two lists are told to reload only when updateUserGroupOids returns true, so
            // screens built on those URIs re-query only after a change.
            if (UserGroup.updateUserGroupOids(groupOids)) {
                ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
                resolver.notifyChange(EventContentProvider.buildListUri(event, "multi-level-lists").build(), null);
                resolver.notifyChange(EventContentProvider.buildListUri(event, "event-compass").build(), null);
            }
        }
    }

    @Override
    public void interrupt() {
        if (interrupt != null) {
            interrupt.set(true);
        }
    }

    private void checkInterrupt() throws InterruptedException {
        if (interrupt != null && interrupt.get()) {
            throw new InterruptedException();
        }
    }
}
