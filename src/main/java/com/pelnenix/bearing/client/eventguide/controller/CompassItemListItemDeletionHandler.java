/*
 * Keeps the selection in the parcel-aware base class and supplies the deletion step for each
 * selected note through SocialSharingHandler. CREATOR lets the handler be rebuilt from a Parcel.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;

/**
 * The notes selected for deletion in My Notes. Deleting removes each note from the database and,
 * for notes known to the hub, from the hub.
 */
class CompassItemListItemDeletionHandler extends ListItemSelectionHandler<CompassItem> {

    CompassItemListItemDeletionHandler() {
        super();
    }

    /**
     * Used by CREATOR. The base class restores its state from the parcel.
     */
    CompassItemListItemDeletionHandler(Parcel in) {
        super(in);
    }

    @Override
    protected void deleteItem(CompassItem item) {
        // A new SocialSharingHandler is made for each item, and its deleteItem is given null as
        // the second argument.
        new SocialSharingHandler().deleteItem(item, null);
    }

    public static final Parcelable.Creator<CompassItemListItemDeletionHandler> CREATOR =
            new Parcelable.Creator<CompassItemListItemDeletionHandler>() {
                @Override
                public CompassItemListItemDeletionHandler createFromParcel(Parcel in) {
                    return new CompassItemListItemDeletionHandler(in);
                }

                @Override
                public CompassItemListItemDeletionHandler[] newArray(int size) {
                    return new CompassItemListItemDeletionHandler[size];
                }
            };
}
