/*
 * SocialConnection adds four columns of the social_connections table (contact_oid, service,
 * status, profile_url) to SyncObject's base columns. Its values live in SyncObject's ContentValues
 * and are read and written through SyncObject's put and getAsString. Saving, finding and
 * parcelling are all inherited. CREATOR rebuilds an instance through the Parcel constructor, which
 * hands the parcel to SyncObject.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The user's connection with a contact on one social network ("service"), as the hub reports it.
 */
@DatabaseTable(tableName = "social_connections")
public class SocialConnection extends SyncObject {

    public SocialConnection() {
        super();
    }

    public SocialConnection(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The base columns come first, and the LinkedHashMap keeps this file's four columns after
        // them in insertion order.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("contact_oid", String.class);
        toReturn.put("service", String.class);
        toReturn.put("status", String.class);
        toReturn.put("profile_url", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Both of these lookups rebuild the whole map on every call; nothing is cached.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        // A column name that is not declared yields null.
        return propertyNamesAndTypes().get(columnName);
    }

    public static final Parcelable.Creator<SocialConnection> CREATOR = new Parcelable.Creator<SocialConnection>() {
        @Override
        public SocialConnection createFromParcel(Parcel in) {
            return new SocialConnection(in);
        }

        @Override
        public SocialConnection[] newArray(int size) {
            return new SocialConnection[size];
        }
    };

    public void setContactOid(String contactOid) {
        put("contact_oid", contactOid);
    }

    /** The network's service string, e.g. "twitter". */
    public String getService() {
        return getAsString("service");
    }

    /** "connected", "requested" or "none". */
    public String getStatus() {
        return getAsString("status");
    }

    public boolean isConnected() {
        // The constant goes first, so a missing status gives false instead of throwing;
        // "requested" and "none" also give false.
        return "connected".equals(getStatus());
    }
}
