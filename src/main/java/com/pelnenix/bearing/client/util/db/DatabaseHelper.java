package com.pelnenix.bearing.client.util.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.File;

/**
 * Where the databases live and how they are opened. The app database is
 * databases/app.sqlite3; each event database is event_databases/&lt;oid&gt;/&lt;oid&gt;.sqlite3 in the
 * app's files directory, so removing an event deletes its whole folder.
 */
public final class DatabaseHelper {

    public static final String APP_DB_NAME = "app.sqlite3";

    private DatabaseHelper() {
    }

    public static String getAppDBFullPath() {
        return ApplicationDelegate.getContext().getDatabasePath(APP_DB_NAME).getAbsolutePath();
    }

    public static String getEventDBDirForOid(String eventOid) {
        File dir = new File(ApplicationDelegate.getContext().getFilesDir(), "event_databases");
        return new File(dir, String.valueOf(eventOid)).getAbsolutePath();
    }

    public static String getEventDBFullPathForOid(String eventOid) {
        return new File(getEventDBDirForOid(eventOid), StorageManager.getEventDBName(eventOid)).getAbsolutePath();
    }

    /** Opens (creating when needed) a database file read-write, creating its folder first. */
    static SQLiteDatabase open(String fullPath) {
        File file = new File(fullPath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return SQLiteDatabase.openDatabase(fullPath, null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
    }
}
