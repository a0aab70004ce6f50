package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One of the user's bookmarks (table bookmarks): the table and oid of the bookmarked entity.
 * Lists ask {@link #hasChanged(String)} whether the bookmarks changed since they last looked.
 */
@DatabaseTable(tableName = "bookmarks")
public class Bookmark extends SyncObject {

    /** The bookmark set each list (by name) saw last. */
    private static final Map<String, String> seenBookmarks = new HashMap<String, String>();

    public Bookmark() {
        super();
    }

    public Bookmark(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Bookmark> CREATOR = new Parcelable.Creator<Bookmark>() {
        @Override
        public Bookmark createFromParcel(Parcel in) {
            return new Bookmark(in);
        }

        @Override
        public Bookmark[] newArray(int size) {
            return new Bookmark[size];
        }
    };

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        return toReturn;
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    /**
     * True when the bookmarks differ from those the named list saw at its previous call (or at
     * {@link #markUnchanged(String)}); the current bookmarks become the seen ones.
     */
    public static synchronized boolean hasChanged(String name) {
        String current = currentBookmarks();
        String seen = seenBookmarks.put(name, current);
        return seen != null && !seen.equals(current);
    }

    /** Records the current bookmarks as seen by the named list. */
    public static synchronized void markUnchanged(String name) {
        seenBookmarks.put(name, currentBookmarks());
    }

    private static String currentBookmarks() {
        StringBuilder builder = new StringBuilder();
        List<Bookmark> bookmarks = findByCriteria(Bookmark.class, null, null, "entity_table_name, entity_record_oid");
        for (Bookmark bookmark : bookmarks) {
            builder.append(bookmark.getEntityTableName()).append('/').append(bookmark.getEntityRecordOid()).append(';');
        }
        return builder.toString();
    }
}
