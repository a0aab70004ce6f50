/*
 * Keeps the local user_groups table in step with a list of group oids, one row per oid.
 * updateUserGroupOids reads the stored oids, saves a new UserGroup for each oid not yet present,
 * and deletes rows no longer listed. When the list is null it clears the whole table instead. Each
 * instance gathers its column values in a ContentValues that save inserts through the shared
 * DatabaseQueryHelper.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@DatabaseTable(tableName = "user_groups")
public class UserGroup {
    /**
     * Pending column values; save inserts exactly these.
     */
    private ContentValues contentValues = new ContentValues();

    public UserGroup() {
    }

    public UserGroup(String oid) {
        this();
        setOid(oid);
    }

    /**
     * A negative key from insertOrThrow leaves pk unset. On success the key is written back into
     * contentValues, so any later save on the same instance would include pk.
     */
    public void save() {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        long pk = helper.insertOrThrow(
                DBContext.DBContextType.EVENT,
                "user_groups", "oid", contentValues);
        if (pk >= 0) {
            setId(pk);
        }
    }

    public void setId(long pk) {
        contentValues.put("pk", pk);
    }

    public void setOid(String oid) {
        contentValues.put("oid", oid);
    }

    /**
     * Returns true whenever the lists differ by List.equals, which depends on order. For example,
     * stored [a, b] against updates [b, a] reaches the last branch, which inserts and deletes
     * nothing yet returns true. An empty stored list with empty updates is equal, so it returns
     * false.
     */
    public static boolean updateUserGroupOids(List<String> updates) {
        boolean changed;
        List<String> existing = getUserGroupOids();

        if (existing.equals(updates) || (existing.isEmpty() && updates == null)) {
            changed = false;

        } else if (updates == null) {
            // This clears the table only when an event is selected. true is returned either way.
            deleteAllUserGroupOids();
            changed = true;

        } else {

            // Oids are inserted one at a time, each with its own save call.
            for (String oid : updates) {
                if (!existing.contains(oid)) {
                    new UserGroup(oid).save();
                }
            }

            List<String> toRemove = new ArrayList<String>();

            for (String oid : existing) {
                if (!updates.contains(oid)) {
                    toRemove.add(oid);
                }
            }

            // delete is called even when toRemove is empty, for example when updates only adds
            // oids.
            DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
            helper.delete(DBContext.DBContextType.EVENT,
                    "user_groups", "oid", toRemove);
            changed = true;
        }

        return changed;
    }

    /**
     * Returns the immutable Collections.emptyList when the cursor is null or has no rows, and a
     * new ArrayList otherwise. The finally block closes the cursor even when reading a row throws.
     */
    private static List<String> getUserGroupOids() {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        List<String> userGroupOids;
        Cursor cursor = null;

        try {
            cursor = helper.query(DBContext.DBContextType.EVENT, "user_groups",
                    new String[]{"oid"}, null, null, null, null, null);
            userGroupOids = new ArrayList<String>();

            if (null != cursor && cursor.moveToFirst()) {
                do {
                    int index = cursor.getColumnIndex("oid");
                    String oid = cursor.getString(index);
                    userGroupOids.add(oid);
                } while (cursor.moveToNext());
            } else {
                userGroupOids = Collections.emptyList();
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return userGroupOids;
    }

    /**
     * Does nothing and returns 0 when no event is selected. Otherwise it deletes, then notifies
     * observers of both list URIs.
     */
    public static int deleteAllUserGroupOids() {
        Event selectedEvent = Event.getSelectedEvent();
        int deletedCount = 0;
        if (selectedEvent != null) {
            DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
            deletedCount = queryHelper.deleteAll(DBContext.DBContextType.EVENT, "user_groups");

            ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
            contentResolver.notifyChange(EventContentProvider.buildListUri(selectedEvent, "multi-level-lists").build(), null);
            contentResolver.notifyChange(EventContentProvider.buildListUri(selectedEvent, "event-compass").build(), null);
        }
        return deletedCount;
    }

    /**
     * Counts the rows of a distinct query over all columns. The count is read inside finally,
     * before the cursor is closed. The result is 0 when the query returns a null cursor.
     */
    public static int getGroupOidsCountFromDb() {
        Cursor cursor = null;
        int toReturn = 0;
        try {
            final DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
            cursor = queryHelper.query(DBContext.DBContextType.EVENT,
                    true, "user_groups", null, null, null, null, null, null, null);
        } finally {
            if (cursor != null) {
                toReturn = cursor.getCount();
                cursor.close();
            }
        }
        return toReturn;
    }

}
