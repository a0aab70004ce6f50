/*
 * Runs in the background. It reads attendee primary keys in the chosen name order and writes each
 * row's position back as sort_index, all inside one event-database transaction.
 */
package com.pelnenix.bearing.client.eventguide.attendees;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

/**
 * Renumbers the attendees' sort_index (0, 1, 2, ...) in the order the event asks for: by first
 * name then last name, or by last name then first name, ignoring case.
 */
public class SortIndexUpdateTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = SortIndexUpdateTask.class.getSimpleName();

    private final Attendee.AttendeeSortOrder sortOrder;

    public SortIndexUpdateTask(Attendee.AttendeeSortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Any order other than FIRST_NAME sorts by last name first. The trailing pk breaks ties
        // between equal names, so repeated runs give the same numbering. Example with FIRST_NAME:
        // Ann Lee (pk 5), bob Ames (pk 2) and Ann Kay (pk 9) become 0 for Ann Kay, 1 for Ann Lee
        // and 2 for bob Ames.
        final String orderBy = sortOrder == Attendee.AttendeeSortOrder.FIRST_NAME
                ? "first_name COLLATE NOCASE, last_name COLLATE NOCASE, pk"
                : "last_name COLLATE NOCASE, first_name COLLATE NOCASE, pk";
        boolean done = StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT,
                new DBTransaction() {
                    @Override
                    public boolean runWithDb(SQLiteDatabaseHolder databaseHolder) {
                        SQLiteDatabase db = databaseHolder.getDatabase();
                        Cursor cursor = db.query("attendees", new String[]{"pk"}, null, null, null, null, orderBy);
                        try {
                            ContentValues values = new ContentValues();
                            // One ContentValues is reused, and each put replaces sort_index before
                            // the update keyed by that row's pk. The cursor closes in finally even
                            // if an update throws.
                            for (int index = 0; cursor.moveToNext(); index++) {
                                values.put("sort_index", index);
                                db.update("attendees", values, "pk = ?", new String[]{cursor.getString(0)});
                            }
                        } finally {
                            cursor.close();
                        }
                        return true;
                    }
                });
        // A false result from the transaction is only logged. The task returns nothing to its
        // caller.
        if (!done) {
            CCLogger.warn(TAG, "doInBackground", "attendee sort index not updated");
        }
        return null;
    }
}
