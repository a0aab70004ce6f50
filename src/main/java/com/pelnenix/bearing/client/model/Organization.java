/*
 * Model for rows of the organizations table, adding name and description to the superclass columns
 * and exposing the name. propertyNames and propertyType both derive from propertyNamesAndTypes, so
 * a column added there is known by name and type alike. CREATOR rebuilds instances from a Parcel
 * through the Parcel constructor.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A row of the "organizations" table: an exhibitor or sponsor of the event.
 */
@DatabaseTable(tableName = "organizations")
public class Organization extends SyncObject {

    public Organization() {
        super();
    }

    public Organization(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("description", String.class);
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

    public static final Parcelable.Creator<Organization> CREATOR = new Parcelable.Creator<Organization>() {
        @Override
        public Organization createFromParcel(Parcel in) {
            return new Organization(in);
        }

        @Override
        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };

    public String getOrganizationName() {
        return getAsString("name");
    }

    @Override
    public String toString() {
        // Shows only the name; a null name prints as " name=null".
        return " name=" + getOrganizationName();
    }
}
