/*
 * Model for rows of the presenters table, linking an activity to a person in a role. Name, title,
 * avatar and initials are read through the linked Person. getPerson loads that person by
 * person_oid on first use and caches it in a field that is not a table column, so the other
 * getters share one lookup.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.LinkedHashMap;

/**
 * Row of the "presenters" table: a person presenting a session in a role. Name, title and avatar
 * come from the person row.
 */
@DatabaseTable(tableName = "presenters")
public class Presenter extends SyncObject {

    private Person person;

    public Presenter() {
        super();
    }

    public Presenter(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("activity_oid", String.class);
        toReturn.put("person_oid", String.class);
        toReturn.put("role", String.class);
        toReturn.put("sort_order", Integer.class);
        return toReturn;
    }

    public static final Parcelable.Creator<Presenter> CREATOR = new Parcelable.Creator<Presenter>() {
        @Override
        public Presenter createFromParcel(Parcel in) {
            return new Presenter(in);
        }

        @Override
        public Presenter[] newArray(int size) {
            return new Presenter[size];
        }
    };

    public String getPersonOid() {
        return getAsString("person_oid");
    }

    public String getRole() {
        return getAsString("role");
    }

    public Person getPerson() {
        // Only a found person is cached. While the lookup returns null, each call queries again.
        if (person == null) {
            person = findFirstByOid(Person.class, getPersonOid());
        }
        return person;
    }

    public String getDisplayName() {
        // Without a linked person these getters return null rather than throwing.
        return getPerson() != null ? getPerson().getDisplayName() : null;
    }

    public String getTitleAndCompany() {
        return getPerson() != null ? getPerson().getTitleAndCompany() : null;
    }

    public String getAvatarUrl() {
        return getPerson() != null ? getPerson().getAvatarUrl() : null;
    }

    /**
     * First letters of first and last name, e.g. "JD".
     */
    public String getInitials() {
        StringBuilder initials = new StringBuilder();
        if (getPerson() != null) {
            // Missing names are skipped. First "jane" with last "doe" gives "JD", only a last name
            // "doe" gives "D", and no person gives "".
            for (String part : new String[]{getPerson().getFirstName(), getPerson().getLastName()}) {
                if (!TextUtils.isEmpty(part)) {
                    initials.append(Character.toUpperCase(part.charAt(0)));
                }
            }
        }
        return initials.toString();
    }
}
