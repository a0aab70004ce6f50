package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.Context;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

/**
 * Puts sessions on, and takes them off, the user's schedule (schedule_items rows made on this
 * client, also sent to the hub), and tells which schedule or check-in action a session offers.
 */
public class MyScheduleHandler {
    private static final String TAG = MyScheduleHandler.class.getSimpleName();

    /**
     * @return true when the session was added, false when it already was on the schedule
     */
    public static boolean addToSchedule(Session session) {
        if (session == null || session.getOid() == null || ScheduleItem.isScheduleItem(session.getOid())) {
            return false;
        }
        ScheduleItem item = new ScheduleItem();
        item.setOid(UUID.randomUUID().toString());
        item.setActivityOid(session.getOid());
        item.setName(session.getName());
        item.setStartDatetime(session.getStartDatetime());
        item.setEndDatetime(session.getEndDatetime());
        item.setLocationName(session.getLocationName());
        item.put("location_oid", session.getLocationOid());
        item.setUpdatedBy("C");
        try {
            item.save();
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "addToSchedule", "could not save schedule item: " + e.getMessage());
            return false;
        }
        scheduleChanged();
        sendToHub(item, false);
        return true;
    }

    public static boolean addToSchedule(String tableName, String oid) {
        return "activities".equals(tableName) && addToSchedule(SyncObject.findFirstByOid(Session.class, oid));
    }

    /**
     * Removes a session ("activities" and its oid) or an appointment ("schedule_items" and its
     * oid, with its invitees).
     *
     * @return true when something was removed
     */
    public static boolean removeFromSchedule(String tableName, String oid) {
        ScheduleItem item = null;
        if ("activities".equals(tableName)) {
            item = ScheduleItem.forActivity(oid);
        } else if ("schedule_items".equals(tableName)) {
            item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        }
        if (item == null) {
            return false;
        }
        List<ScheduleItemInvitee> invitees = SyncObject.findByCriteria(ScheduleItemInvitee.class,
                "schedule_item_oid = ?", new String[]{item.getOid()}, null);
        for (ScheduleItemInvitee invitee : invitees) {
            invitee.delete();
        }
        boolean removed = item.delete() > 0;
        if (removed) {
            scheduleChanged();
            sendToHub(item, true);
        }
        return removed;
    }

    /**
     * Tells the schedule lists that the user's schedule changed.
     */
    public static void scheduleChanged() {
        MyScheduleUpdateStatus.getInstance().setUpdated(true);
        Event event = Event.getSelectedEvent();
        Context context = ApplicationDelegate.getContext();
        if (event != null && context != null) {
            context.getContentResolver().notifyChange(EventContentProvider.buildListUri(event, "activity-tracks").build(), null);
            context.getContentResolver().notifyChange(EventContentProvider.buildListUri(event, "my-schedule").build(), null);
        }
    }

    /**
     * Sends a stored item (POST /v3/events/{event}/schedule_items {"schedule_item": {..}}) or its
     * removal (DELETE .../schedule_items/{oid}) to the hub. A request the hub does not take (offline,
     * signed out) goes to the upsync queue, which sends it once the user is signed in and online.
     */
    public static void sendToHub(ScheduleItem item, boolean removed) {
        CompassUriBuilder url = CompassHubHandler.eventUrl("schedule_items");
        JSONObject body = CompassHubHandler.bodyFor(item, "schedule_item");
        if (url == null || body == null) {
            return;
        }
        final QueuedShareItem queued;
        if (removed) {
            queued = new QueuedShareItem(QueuedShareItem.Method.DELETE, url.appendPath(item.getOid()).toString(), item.getOid(), "schedule_items");
        } else {
            JSONObject queuedBody;
            try {
                queuedBody = new JSONObject(body.toString());
            } catch (JSONException e) {
                return;
            }
            queuedBody.remove("access_token");
            queued = new QueuedShareItem(QueuedShareItem.Method.POST, url.toString(), item.getOid(), "schedule_items", queuedBody);
        }
        HttpClientResultCallback callback = new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
            }

            @Override
            public void didFinishWithError(HubError error) {
                if (error == null || error.getStatusCode() != HubError.HubErrorCode.ITEM_NOT_FOUND) {
                    SynchronizationClient.getInstance().enqueueUpsyncItem(queued);
                }
            }
        };
        if (removed) {
            String token = AuthenticationHelper.getLocalAccessToken();
            new CompassHubHandler().doDelete(queued.getUrl() + "?access_token=" + Uri.encode(token != null ? token : ""), callback);
        } else {
            new CompassHubHandler().doCreate(queued.getUrl(), body, callback);
        }
    }

    /**
     * CHECKED_IN after a check-in, CHECK_IN while the session's check-in window is open, otherwise
     * NO_AVAILABLE_ACTION.
     */
    public AvailableAction getNextAvailableCheckinUserAction(String tableName, String oid) {
        Session session = "activities".equals(tableName) ? SyncObject.findFirstByOid(Session.class, oid) : null;
        if (session == null || session.getStartDatetime() == null || session.getEndDatetime() == null) {
            return AvailableAction.NO_AVAILABLE_ACTION;
        }
        if (session.userHasCheckedIn()) {
            return AvailableAction.CHECKED_IN;
        }
        return session.userCanCheckin() ? AvailableAction.CHECK_IN : AvailableAction.NO_AVAILABLE_ACTION;
    }

    /**
     * ADD_TO_SCHEDULE or REMOVE_FROM_SCHEDULE for a session of an event with session scheduling,
     * otherwise NO_AVAILABLE_ACTION.
     */
    public AvailableAction getNextAvailableScheduleUserAction(String tableName, String oid) {
        Event event = Event.getSelectedEvent();
        if (!"activities".equals(tableName) || oid == null || event == null || !event.isSessionSchedulingEnabled()) {
            return AvailableAction.NO_AVAILABLE_ACTION;
        }
        return ScheduleItem.isScheduleItem(oid) ? AvailableAction.REMOVE_FROM_SCHEDULE : AvailableAction.ADD_TO_SCHEDULE;
    }
}
