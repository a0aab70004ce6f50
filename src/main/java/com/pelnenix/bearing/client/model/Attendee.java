package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * A row of the "attendees" table: a person on the event's attendee list. "ident" is the
 * attendee's user identity, "contact_id" the id contact shares are addressed to.
 */
@DatabaseTable(tableName = "attendees")
public class Attendee extends SyncObject implements IContact {

    /**
     * The order of the attendee list, set by the event setting "attendeeOrder" ("first_name" or
     * "last_name", the default). The sort index is rebuilt when the setting differs from the one
     * the index was last built for ("last_attendee_sort_method").
     */
    public enum AttendeeSortOrder {
        FIRST_NAME("first_name"),
        LAST_NAME("last_name");

        private final String value;

        AttendeeSortOrder(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        /** The order the event asks for. */
        public static AttendeeSortOrder get() {
            return FIRST_NAME.value.equalsIgnoreCase(EventSetting.settingValueForName("attendeeOrder")) ? FIRST_NAME : LAST_NAME;
        }

        /** True when the attendee list's sort index was built for another order. */
        public static boolean hasChanged() {
            String wanted = EventSetting.settingValueForName("attendeeOrder");
            String built = EventSetting.settingValueForName("last_attendee_sort_method");
            return wanted != null && !wanted.equals(built);
        }
    }

    public Attendee() {
        super();
    }

    public Attendee(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("ident", String.class);
        toReturn.put("contact_id", String.class);
        toReturn.put("messaging_id", String.class);
        toReturn.put("first_name", String.class);
        toReturn.put("last_name", String.class);
        toReturn.put("suffix", String.class);
        toReturn.put("job_title", String.class);
        toReturn.put("organization_name", String.class);
        toReturn.put("avatar_url", String.class);
        toReturn.put("profile_visibility", String.class);
        toReturn.put("is_public", Boolean.class);
        toReturn.put("sort_index", Integer.class);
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

    public static final Parcelable.Creator<Attendee> CREATOR = new Parcelable.Creator<Attendee>() {
        @Override
        public Attendee createFromParcel(Parcel in) {
            return new Attendee(in);
        }

        @Override
        public Attendee[] newArray(int size) {
            return new Attendee[size];
        }
    };

    public String getIdent() {
        return getAsString("ident");
    }

    public String getContactId() {
        return getAsString("contact_id");
    }

    public String getFirstName() {
        return getAsString("first_name");
    }

    public String getLastName() {
        return getAsString("last_name");
    }

    public String getJobTitle() {
        return getAsString("job_title");
    }

    public String getOrganizationName() {
        return getAsString("organization_name");
    }

    /** "First Last, Suffix", leaving out the parts that are missing. */
    public String fullNameWithSuffix() {
        return fullNameWithSuffix(getFirstName(), getLastName(), getAsString("suffix"));
    }

    static String fullNameWithSuffix(String first, String last, String suffix) {
        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(first)) {
            name.append(first);
        }
        if (!TextUtils.isEmpty(last)) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(last);
        }
        if (!TextUtils.isEmpty(suffix)) {
            if (name.length() > 0) {
                name.append(", ");
            }
            name.append(suffix);
        }
        return name.toString();
    }

    /** The attendee's avatar, or null when there is none. */
    public ILoadable getIcon() {
        String avatarUrl = getAsString("avatar_url");
        if (TextUtils.isEmpty(avatarUrl)) {
            return null;
        }
        ListLoadable loadable = new ListLoadable(null, avatarUrl, DBContext.DBContextType.EVENT, true);
        loadable.setIcon(false);
        return loadable;
    }

    /**
     * From "profile_visibility" ("public" or "private"); without it, from "is_public".
     */
    @Override
    public ProfileVisibility getProfileVisibility() {
        String visibility = getAsString("profile_visibility");
        if (visibility == null) {
            return !containsKey("is_public") || get("is_public") == null || getAsBoolean("is_public")
                    ? ProfileVisibility.PUBLIC : ProfileVisibility.PRIVATE;
        }
        return ProfileVisibility.PRIVATE.name().equals(visibility.toUpperCase(Locale.US))
                ? ProfileVisibility.PRIVATE
                : ProfileVisibility.PUBLIC;
    }

    /** True when the attendee's profile is public. */
    public boolean isPublic() {
        return getProfileVisibility() == ProfileVisibility.PUBLIC;
    }

    @Override
    public String toString() {
        return " name=" + fullNameWithSuffix() + " ident=" + getIdent();
    }
}
