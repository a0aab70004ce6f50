/*
 * Maps notification rows of the event database and push message data onto one model, counts
 * notifications by read state, and tells registered observers about changes. fromBundle builds an
 * unread Notification from a push Bundle, and the typed getters read the columns declared in
 * propertyNamesAndTypes. The static stateObservable is shared by every caller. Screens register
 * with registerStateChangeObserver and unregister when done. Code that saves or marks
 * notifications calls notifyStateChanged, which delivers on the main thread.
 */
package com.pelnenix.bearing.client.model;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * A message the event sent to its attendees, in the "notifications" table of the event database,
 * or as it arrives in a push message. A push message's data holds "oid", "event_oid", "message",
 * "nx_url" and "published_at". Observers registered here hear whenever notifications are added or
 * their read state changes, e.g. to update the unread badge.
 */
@DatabaseTable(tableName = "notifications")
public class Notification extends SyncObject {

    /**
     * Read state of a notification; getCount() counts the selected event's notifications in it.
     */
    public enum NotificationState {
        UNREAD(0),
        READ(1);

        /**
         * Database value of is_read for this state: 0 for UNREAD, 1 for READ. getCount binds it as
         * the query argument.
         */
        private final int isRead;

        NotificationState(int isRead) {
            this.isRead = isRead;
        }

        public int getCount() {
            int count = 0;
            // With no selected event, the query is skipped and the count is 0.
            if (Event.getSelectedEvent() == null) {
                return 0;
            }
            Cursor cursor = null;
            try {
                // ifnull makes a null is_read count as unread. The argument is bound as text, and
                // ifnull(...) has no column affinity. Without the CAST, a stored integer 0 would
                // never equal the text '0'.
                cursor = StorageManager.getInstance().getDatabaseQueryHelper().rawQuery(DBContext.DBContextType.EVENT,
                        "SELECT COUNT(*) FROM notifications WHERE ifnull(is_read, 0) = CAST(? AS INTEGER)", new String[]{String.valueOf(isRead)});
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } catch (RuntimeException e) {
                // A failing query reports 0 rather than throwing into the caller.
                count = 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return count;
        }
    }

    /**
     * java.util.Observable only notifies while its changed flag is set, and notifyObservers clears
     * it again. Setting the flag first makes every notifyStateChanged reach the observers.
     */
    private static final Observable stateObservable = new Observable() {
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    };

    public Notification() {
        super();
    }

    public Notification(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Superclass columns come first, then this table's columns in the order put.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("event_oid", String.class);
        toReturn.put("message", String.class);
        toReturn.put("notification_url", String.class);
        toReturn.put("published_at", java.util.Date.class);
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

    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    /**
     * The notification carried by a push message's data.
     */
    public static Notification fromBundle(Bundle data) {
        Notification notification = new Notification();
        notification.setOid(data.getString("oid"));
        notification.put("event_oid", data.getString("event_oid"));
        notification.put("message", data.getString("message"));
        // Push data names the link nx_url, but the column is notification_url, the key that
        // getNxUrl reads.
        notification.put("notification_url", data.getString("nx_url"));
        String publishedAt = data.getString("published_at");
        // published_at is set only when present, so a push without it leaves the column unset
        // rather than holding a null date.
        if (publishedAt != null) {
            notification.put("published_at", SyncDateHelper.getDate(publishedAt, null));
        }
        // A pushed notification starts unread, so it counts toward UNREAD.getCount() once stored.
        notification.put("is_read", false);
        return notification;
    }

    public String getEventOid() {
        return getAsString("event_oid");
    }

    public String getMessage() {
        return getAsString("message");
    }

    /** The nx URL the notification opens, or null. */
    public String getNxUrl() {
        return getAsString("notification_url");
    }

    public java.util.Date getPublishedAt() {
        return getAsDate("published_at");
    }

    public boolean isRead() {
        return getAsBoolean("is_read");
    }

    public void setRead(boolean read) {
        put("is_read", read);
    }

    public static void registerStateChangeObserver(Observer observer) {
        stateObservable.addObserver(observer);
    }

    public static void unregisterStateChangeObserver(Observer observer) {
        stateObservable.deleteObserver(observer);
    }

    /**
     * Tells the observers, on the main thread, that notifications were added or changed their read
     * state.
     */
    public static void notifyStateChanged() {
        // On the main thread, observers run at once. From any other thread, a new Handler posts
        // the call to the main looper, so observers always run on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stateObservable.notifyObservers(null);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    stateObservable.notifyObservers(null);
                }
            });
        }
    }

    @Override
    public String toString() {
        return " oid=" + getOid() + " event=" + getEventOid() + " message=" + getMessage() + " url=" + getNxUrl();
    }
}
