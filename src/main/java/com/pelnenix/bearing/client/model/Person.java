/*
 * Model for rows of the people table: it declares the columns, then derives display values from
 * them. getDisplayName, getTitleAndCompany and getAvatarUrl each fall back to other columns when
 * the preferred one is empty. getCustomFields parses the custom_fields JSON text into an ordered
 * map. Presenter reads a person's name, title and avatar through these getters.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Row of the "people" table: a speaker or other person of the event. custom_fields holds a JSON
 * object of label to value, in display order.
 */
@DatabaseTable(tableName = "people")
public class Person extends SyncObject {

    public Person() {
        super();
    }

    public Person(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Superclass columns come first. custom_fields is declared as String because it holds JSON
        // text that getCustomFields parses.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("first_name", String.class);
        toReturn.put("last_name", String.class);
        toReturn.put("suffix", String.class);
        toReturn.put("title", String.class);
        toReturn.put("company", String.class);
        toReturn.put("biography", String.class);
        toReturn.put("email", String.class);
        toReturn.put("phone", String.class);
        toReturn.put("website", String.class);
        toReturn.put("address", String.class);
        toReturn.put("asset_url", String.class);
        toReturn.put("avatar_url", String.class);
        toReturn.put("facebook_url", String.class);
        toReturn.put("twitter_url", String.class);
        toReturn.put("linkedin_url", String.class);
        toReturn.put("person_type", String.class);
        toReturn.put("custom_fields", String.class);
        toReturn.put("sort_order", Integer.class);
        return toReturn;
    }

    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    public String getFirstName() {
        return getAsString("first_name");
    }

    public String getLastName() {
        return getAsString("last_name");
    }

    /**
     * The stored display name, or first and last name (and suffix) joined.
     */
    public String getDisplayName() {
        // display_name is not among the declared columns; PersonDeserializer fills it from first
        // and last name when the hub sends none.
        String displayName = getAsString("display_name");
        if (TextUtils.isEmpty(displayName)) {
            StringBuilder name = new StringBuilder();
            // Empty parts are skipped and the rest are joined by single spaces. For example, first
            // "Ana", last null and suffix "Jr." give "Ana Jr.". When all parts are empty the
            // result is "", never null.
            for (String part : new String[]{getFirstName(), getLastName(), getAsString("suffix")}) {
                if (!TextUtils.isEmpty(part)) {
                    name.append(name.length() > 0 ? " " : "").append(part);
                }
            }
            displayName = name.toString();
        }
        return displayName;
    }

    /**
     * Same result as getDisplayName.
     */
    public String displayName() {
        return getDisplayName();
    }

    public String getJobTitle() {
        return getAsString("title");
    }

    public String getCompany() {
        return getAsString("company");
    }

    /**
     * "Title, Company", either part alone, or null.
     */
    public String getTitleAndCompany() {
        String title = getJobTitle();
        String company = getCompany();
        // Title "Lead" with company "North" gives "Lead, North". An empty title with company
        // "North" gives "North". Both empty gives null.
        if (TextUtils.isEmpty(title)) {
            return TextUtils.isEmpty(company) ? null : company;
        }
        return TextUtils.isEmpty(company) ? title : title + ", " + company;
    }

    public String getBiography() {
        return getAsString("biography");
    }

    public String getEmail() {
        return getAsString("email");
    }

    public String getPhone() {
        return getAsString("phone");
    }

    public String getWebsite() {
        return getAsString("website");
    }

    public String getAddress() {
        return getAsString("address");
    }

    public String getAvatarUrl() {
        String avatar = getAsString("avatar_url");
        // An empty avatar_url falls back to asset_url, which may itself be null.
        return TextUtils.isEmpty(avatar) ? getAsString("asset_url") : avatar;
    }

    public String getFacebookUrl() {
        return getAsString("facebook_url");
    }

    public String getTwitterUrl() {
        return getAsString("twitter_url");
    }

    public String getLinkedinUrl() {
        return getAsString("linkedin_url");
    }

    /**
     * The custom fields in their stored order; empty when there are none or they cannot be read.
     */
    public LinkedHashMap<String, String> getCustomFields() {
        LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        String json = getAsString("custom_fields");
        // Null or empty text skips parsing and returns the empty map.
        if (!TextUtils.isEmpty(json)) {
            try {
                // Text that is not a JSON object throws here, before any entry is added, so the
                // catch always leaves the map empty.
                JSONObject object = new JSONObject(json);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A missing key gives the null fallback. Empty values are dropped, so the map
                    // never holds an empty value.
                    String value = object.optString(key, null);
                    if (!TextUtils.isEmpty(value)) {
                        fields.put(key, value);
                    }
                }
            } catch (JSONException e) {
                // unreadable custom fields are not shown
            }
        }
        return fields;
    }
}
