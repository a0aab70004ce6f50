/*
 * Specializes ListItemSelectionHandler for EventNotification and makes it creatable from a Parcel.
 * CREATOR rebuilds an instance through the Parcel constructor, which hands the parcel to the base
 * class to read back the selection.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;

/**
 * The notifications selected for deletion in the notifications list; the list deletes them when
 * the deletion is confirmed.
 */
class EventNotificationListItemDeletionHandler extends ListItemSelectionHandler<EventNotification> {

    EventNotificationListItemDeletionHandler() {
        super();
    }

    EventNotificationListItemDeletionHandler(Parcel in) {
        super(in);
    }

    /**
     * Android's Parcelable contract looks for a public static CREATOR field; newArray returns an
     * array of this type so typed arrays can be unparceled.
     */
    public static final Parcelable.Creator<EventNotificationListItemDeletionHandler> CREATOR =
            new Parcelable.Creator<EventNotificationListItemDeletionHandler>() {
                @Override
                public EventNotificationListItemDeletionHandler createFromParcel(Parcel in) {
                    return new EventNotificationListItemDeletionHandler(in);
                }

                @Override
                public EventNotificationListItemDeletionHandler[] newArray(int size) {
                    return new EventNotificationListItemDeletionHandler[size];
                }
            };
}
