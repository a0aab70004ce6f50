package com.pelnenix.bearing.client.notifications;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import android.content.ContentValues;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The rows of the notifications screen. Messages of the event come from the hub
 * (GET /v3/events/{event}/notifications, a JSON array of {"oid", "message", "notification_url",
 * "published_at"}) and are kept in the "notifications" table, unread until the screen has shown
 * them. Session reminders that have fired are listed with the read messages and can be deleted.
 */
public class EventNotificationsHandler {

    private static final String TAG = EventNotificationsHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NOTIFICATION_LIST;

    /** The kind of a row, named like the table it comes from. */
    public enum NotificationType {
        reminders,
        notifications
    }

    /**
     * Fetches the event's messages from the hub and stores the new ones as unread, then hands the
     * stored rows in the requested state to the callback (a List of EventNotification). When the
     * hub cannot be reached the stored rows are handed over all the same.
     */
    public void refreshNotifications(final EventNotification.NotificationState state, final HttpClientResultCallback callback) {
        String url = notificationsUrl(null);
        if (url == null) {
            if (callback != null) {
                callback.didFinishRequest(0, null, listNotifications(state));
            }
            return;
        }
        CompassHttpClient.getInstance().get(url, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                if (callback != null) {
                    callback.didStartRequest();
                }
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                storeNotifications(result);
                if (callback != null) {
                    callback.didFinishRequest(statusCode, headers, listNotifications(state));
                }
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                CCLogger.warn(TAG, "refreshNotifications", "could not fetch notifications: " + hubError);
                if (callback != null) {
                    callback.didFinishRequest(0, null, listNotifications(state));
                }
            }
        });
    }

    /**
     * The stored rows in the state, newest first. Fired reminders are listed with the read rows.
     */
    public List<EventNotification> listNotifications(EventNotification.NotificationState state) {
        List<EventNotification> rows = new ArrayList<EventNotification>();
        if (Event.getSelectedEvent() == null) {
            return rows;
        }
        boolean read = state == EventNotification.NotificationState.read;
        List<Notification> notifications = SyncObject.findByCriteria(Notification.class,
                "ifnull(is_read, 0) = CAST(? AS INTEGER)", new String[]{read ? "1" : "0"}, "published_at DESC");
        for (Notification notification : notifications) {
            rows.add(fromNotification(notification));
        }
        if (read) {
            rows.addAll(firedReminders());
        }
        Collections.sort(rows, new Comparator<EventNotification>() {
            @Override
            public int compare(EventNotification a, EventNotification b) {
                Date da = a.getCreatedAt();
                Date db = b.getCreatedAt();
                long ta = da != null ? da.getTime() : 0;
                long tb = db != null ? db.getTime() : 0;
                return ta < tb ? 1 : (ta > tb ? -1 : 0);
            }
        });
        return rows;
    }

    /**
     * Marks the messages as read; null or an empty list does nothing.
     */
    public void markAsRead(List<EventNotification> notifications) {
        if (notifications == null || notifications.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        for (EventNotification notification : notifications) {
            if (NotificationType.notifications.name().equals(notification.getEntityTableName())) {
                StorageManager.getInstance().getDatabaseQueryHelper().update(DBContext.DBContextType.EVENT,
                        "notifications", values, "oid = ?", new String[]{notification.getEntityRecordOid()});
                notification.setRead(true);
            }
        }
        Notification.notifyStateChanged();
    }

    /**
     * Deletes the record the row stands for: the reminder, or the stored message.
     */
    public void deleteNotification(EventNotification notification) {
        if (notification == null || notification.getEntityRecordOid() == null) {
            return;
        }
        if (NotificationType.reminders.name().equals(notification.getEntityTableName())) {
            Reminder reminder = SyncObject.findFirstByOid(Reminder.class, notification.getEntityRecordOid());
            if (reminder != null) {
                reminder.delete();
            }
        } else {
            Notification stored = SyncObject.findFirstByOid(Notification.class, notification.getEntityRecordOid());
            if (stored != null) {
                stored.delete();
                Notification.notifyStateChanged();
            }
        }
    }

    /**
     * The hub URL of the selected event's messages, limited to those published since the date
     * when one is given; null without a selected event.
     */
    static String notificationsUrl(String since) {
        Event event = Event.getSelectedEvent();
        if (event == null || TextUtils.isEmpty(event.getOid())) {
            return null;
        }
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
        builder.appendPath(event.getOid());
        builder.appendPath("notifications");
        if (since != null) {
            builder.appendQueryParameter("since", since);
        }
        builder.appendAccessToken();
        return builder.toString();
    }

    /**
     * Stores the messages of a hub answer (a JSON array, or an object holding it under
     * "notifications"). New messages are unread; stored ones keep their read state.
     *
     * @return the number of new messages
     */
    static int storeNotifications(Object result) {
        JSONArray array = null;
        if (result instanceof JSONArray) {
            array = (JSONArray) result;
        } else if (result instanceof JSONObject) {
            array = ((JSONObject) result).optJSONArray("notifications");
        }
        if (array == null) {
            return 0;
        }
        int added = 0;
        String eventOid = Event.getSelectedEventOid();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null || TextUtils.isEmpty(json.optString("oid", null))) {
                continue;
            }
            Notification stored = SyncObject.findFirstByOid(Notification.class, json.optString("oid"));
            Notification notification = SyncObject.fromJSON(Notification.class, json);
            notification.put("event_oid", eventOid);
            notification.setRead(stored != null && stored.isRead());
            notification.setUpdatedBy("S");
            try {
                notification.save();
                if (stored == null) {
                    added++;
                }
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "storeNotifications", "could not store notification " + json, e);
            }
        }
        if (DEBUG) CCLogger.log(TAG, "storeNotifications", added + " new notifications");
        Notification.notifyStateChanged();
        return added;
    }

    private static EventNotification fromNotification(Notification notification) {
        EventNotification row = new EventNotification();
        row.setEntityTableName(NotificationType.notifications.name());
        row.setEntityRecordOid(notification.getOid());
        row.setEventMessage(notification.getMessage());
        row.setNotificationUrl(notification.getNxUrl());
        row.setRead(notification.isRead());
        Date published = notification.getPublishedAt();
        row.setCreatedAt(published != null ? published : notification.getCreatedAt());
        return row;
    }

    /**
     * Reminders whose fire date has passed, for sessions still in the event.
     */
    private static List<EventNotification> firedReminders() {
        List<EventNotification> rows = new ArrayList<EventNotification>();
        List<Reminder> reminders;
        try {
            reminders = SyncObject.findByCriteria(Reminder.class, null);
        } catch (RuntimeException e) {
            return rows;
        }
        long now = System.currentTimeMillis();
        for (Reminder reminder : reminders) {
            Date fireDate = reminder.getFireDate();
            if (fireDate == null || fireDate.getTime() > now) {
                continue;
            }
            String sessionOid = reminder.getEntityRecordOid();
            Session session = SyncObject.findFirstByOid(Session.class, sessionOid);
            EventNotification row = new EventNotification();
            row.setEntityTableName(NotificationType.reminders.name());
            row.setEntityRecordOid(reminder.getOid());
            row.setSessionOid(sessionOid);
            row.setActivityName(session != null ? session.getName() : null);
            Date start = session != null ? session.getStartDatetime() : reminder.getStartDatetime();
            row.setActivityStartDateTime(start);
            row.setRead(true);
            row.setCreatedAt(fireDate);
            rows.add(row);
        }
        return rows;
    }
}
