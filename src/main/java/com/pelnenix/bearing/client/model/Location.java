/*
 * Maps a row of the locations table onto the SyncObject column model by listing its columns and
 * their types, and adds two string getters. It also supplies the Parcelable creator, which
 * rebuilds a row from a parcel through the parcel constructor.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;

/**
 * Row of the "locations" table: a room or place, shown on the map named by map_oid.
 */
@DatabaseTable(tableName = "locations")
public class Location extends SyncObject {

    public Location() {
        super();
    }

    public Location(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Appends the location's columns after the inherited ones; x, y, width and height are
        // integers, and latitude and longitude are doubles.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("description", String.class);
        toReturn.put("map_oid", String.class);
        toReturn.put("x", Integer.class);
        toReturn.put("y", Integer.class);
        toReturn.put("width", Integer.class);
        toReturn.put("height", Integer.class);
        toReturn.put("latitude", Double.class);
        toReturn.put("longitude", Double.class);
        toReturn.put("address", String.class);
        toReturn.put("asset_url", String.class);
        toReturn.put("sort_order", Integer.class);
        return toReturn;
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    public String getName() {
        return getAsString("name");
    }

    /**
     * The oid of the row in the maps table that this location is shown on, as stored in the row.
     */
    public String getMapOid() {
        return getAsString("map_oid");
    }
}
