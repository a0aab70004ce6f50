/*
 * Looks up a bookmark by the bookmarked entity's table name and oid. It adds one only when none
 * exists yet and removes the one it finds. After a successful change, notifyLists refreshes the
 * selected event's schedule list when the bookmark is on an activity.
 */
package com.pelnenix.bearing.client.eventguide.bookmark;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;

import java.util.UUID;

/**
 * Adds and removes the user's bookmarks (rows of the bookmarks table, made on this client).
 */
public class BookmarkHelper {
    private static final String TAG = BookmarkHelper.class.getSimpleName();

    public boolean isBookmarked(String tableName, String oid) {
        return find(tableName, oid) != null;
    }

    /**
     * @return true when a bookmark was added, false when there already was one
     */
    public boolean bookmarkSingle(String tableName, String oid) {
        // A null table name, a null oid, or an existing bookmark for the pair returns false
        // without saving, so this method never gives one entity a second bookmark.
        if (tableName == null || oid == null || find(tableName, oid) != null) {
            return false;
        }
        Bookmark bookmark = new Bookmark();
        // Each bookmark gets a new random UUID as its own oid. The bookmarked entity is held in
        // entity_table_name and entity_record_oid.
        bookmark.setOid(UUID.randomUUID().toString());
        bookmark.put("entity_table_name", tableName);
        bookmark.put("entity_record_oid", oid);
        bookmark.setUpdatedBy("C");
        try {
            bookmark.save();
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "bookmarkSingle", "could not save bookmark: " + e.getMessage());
            return false;
        }
        notifyLists(tableName);
        return true;
    }

    /**
     * @return true when a bookmark was removed
     */
    public boolean unBookmarkSingle(String tableName, String oid) {
        Bookmark bookmark = find(tableName, oid);
        // To count as removed, delete() must report at least one row gone. When no bookmark is
        // found, nothing is deleted or notified.
        boolean removed = bookmark != null && bookmark.delete() > 0;
        if (removed) {
            notifyLists(tableName);
        }
        return removed;
    }

    private static Bookmark find(String tableName, String oid) {
        if (tableName == null || oid == null) {
            return null;
        }
        return SyncObject.findFirstByCriteria(Bookmark.class, "entity_table_name = ? AND entity_record_oid = ?", new String[]{tableName, oid});
    }

    /**
     * The schedule shows bookmark state, so its list is told too.
     */
    private static void notifyLists(String tableName) {
        Event event = Event.getSelectedEvent();
        // Only bookmarks on the activities table notify, and only when an event is selected and
        // the app context exists. Other tables change no list here.
        if (event != null && "activities".equals(tableName) && ApplicationDelegate.getContext() != null) {
            ApplicationDelegate.getContext().getContentResolver().notifyChange(
                    EventContentProvider.buildListUri(event, "activity-tracks").build(), null);
        }
    }
}
