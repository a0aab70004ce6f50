/*
 * Model for rows of the scans table: a scanned badge code with the name, organization, email and
 * notes recorded for it, the scan time and an upload flag. findAll returns every row sorted for
 * listing.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A lead scan (table scans): the scanned badge code, the person it names once known, and whether
 * it has been uploaded to the hub.
 */
@DatabaseTable(tableName = "scans")
public class Scan extends SyncObject {

    public Scan() {
        super();
    }

    public Scan(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Scan> CREATOR = new Parcelable.Creator<Scan>() {
        @Override
        public Scan createFromParcel(Parcel in) {
            return new Scan(in);
        }

        @Override
        public Scan[] newArray(int size) {
            return new Scan[size];
        }
    };

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Superclass columns come first, then these in order. isUploaded reads is_uploaded.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("raw_code", String.class);
        toReturn.put("first_name", String.class);
        toReturn.put("last_name", String.class);
        toReturn.put("organization_name", String.class);
        toReturn.put("email", String.class);
        toReturn.put("notes", String.class);
        toReturn.put("scanned_at", Date.class);
        toReturn.put("is_uploaded", Boolean.class);
        return toReturn;
    }

    public String getRawCode() {
        return getAsString("raw_code");
    }

    public String getFirstName() {
        return getAsString("first_name");
    }

    public String getLastName() {
        return getAsString("last_name");
    }

    public String getOrganizationName() {
        return getAsString("organization_name");
    }

    public boolean isUploaded() {
        return getAsBoolean("is_uploaded");
    }

    /** All scans, newest first. */
    public static List<Scan> findAll() {
        // Null criteria and arguments select every row. pk DESC breaks ties between scans with the
        // same scanned_at, so their order does not change between queries.
        return findByCriteria(Scan.class, null, null, "scanned_at DESC, pk DESC");
    }
}
