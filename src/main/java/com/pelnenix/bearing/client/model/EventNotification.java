package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * One row of the notifications screen: either a message of the event (entity table
 * "notifications") or a session reminder that has fired (entity table "reminders"). It is built by
 * EventNotificationsHandler from the stored notification or reminder; two rows are equal when they
 * stand for the same record.
 */
public class EventNotification extends SyncObject {

    /** The read state of the rows listed together. */
    public enum NotificationState {
        unread,
        read
    }

    public EventNotification() {
        super();
    }

    public EventNotification(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("message", String.class);
        toReturn.put("notification_url", String.class);
        toReturn.put("session_oid", String.class);
        toReturn.put("activity_name", String.class);
        toReturn.put("activity_start_datetime", String.class);
        toReturn.put("is_read", Boolean.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public static final Parcelable.Creator<EventNotification> CREATOR = new Parcelable.Creator<EventNotification>() {
        @Override
        public EventNotification createFromParcel(Parcel in) {
            return new EventNotification(in);
        }

        @Override
        public EventNotification[] newArray(int size) {
            return new EventNotification[size];
        }
    };

    /** "notifications" or "reminders": the EventNotificationsHandler.NotificationType name. */
    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    /** The oid of the notification or reminder the row stands for. */
    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String oid) {
        put("entity_record_oid", oid);
    }

    /** The message's text. */
    public String getEventMessage() {
        return getAsString("message");
    }

    public void setEventMessage(String message) {
        put("message", message);
    }

    /** The nx URL the message opens, or null. */
    public String getNotificationUrl() {
        return getAsString("notification_url");
    }

    public void setNotificationUrl(String url) {
        put("notification_url", url);
    }

    /** The session a reminder is for. */
    public String getSessionOid() {
        return getAsString("session_oid");
    }

    public void setSessionOid(String sessionOid) {
        put("session_oid", sessionOid);
    }

    public String getActivityName() {
        return getAsString("activity_name");
    }

    public void setActivityName(String name) {
        put("activity_name", name);
    }

    /** The reminded session's start, as a database date string in the event's time zone. */
    public String getActivityStartDateTime() {
        return getAsString("activity_start_datetime");
    }

    public void setActivityStartDateTime(Date start) {
        putEventTimeZone("activity_start_datetime", start);
    }

    public boolean isRead() {
        return getAsBoolean("is_read");
    }

    public void setRead(boolean read) {
        put("is_read", read);
    }

    public long getElapsedTimeInSecondsSinceCreation() {
        Date created = getCreatedAt();
        return created == null ? 0 : Math.max(0, (System.currentTimeMillis() - created.getTime()) / 1000L);
    }

    public long getElapsedTimeInMinutesSinceCreation() {
        return getElapsedTimeInSecondsSinceCreation() / 60;
    }

    public long getElapsedTimeInHoursSinceCreation() {
        return getElapsedTimeInSecondsSinceCreation() / 3600;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EventNotification)) {
            return false;
        }
        EventNotification that = (EventNotification) other;
        return equal(getEntityTableName(), that.getEntityTableName())
                && equal(getEntityRecordOid(), that.getEntityRecordOid());
    }

    @Override
    public int hashCode() {
        String table = getEntityTableName();
        String oid = getEntityRecordOid();
        return (table != null ? table.hashCode() : 0) * 31 + (oid != null ? oid.hashCode() : 0);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return getEntityTableName() + "/" + getEntityRecordOid() + " " + getEventMessage();
    }
}
