/*
 * Maps rows of the tracks table onto a SyncObject by declaring five extra columns, exposes the
 * name and color, and supplies the Parcelable creator Android needs.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;

/**
 * Row of the "tracks" table: a session track with its "#RRGGBB" color.
 */
@DatabaseTable(tableName = "tracks")
public class Track extends SyncObject {

    public Track() {
        super();
    }

    public Track(Parcel in) {
        super(in);
    }

    /**
     * Starts from the parent's column map and appends this table's columns; LinkedHashMap keeps
     * insertion order, so the inherited columns come before these five.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("description", String.class);
        toReturn.put("color", String.class);
        toReturn.put("asset_url", String.class);
        toReturn.put("sort_order", Integer.class);
        return toReturn;
    }

    /**
     * Android finds this field by the name CREATOR when unparceling; it hands each Parcel to the
     * Track(Parcel) constructor.
     */
    public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    public String getName() {
        return getAsString("name");
    }

    public String getColor() {
        return getAsString("color");
    }
}
