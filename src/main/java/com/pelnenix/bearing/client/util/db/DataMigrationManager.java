package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decides when the app database must be (re)built, and carries the user's own rows across the
 * replacement of an event database (a big sync swaps in a fresh file from the hub).
 */
public class DataMigrationManager {

    private static final String TAG = DataMigrationManager.class.getSimpleName();

    /** Version of assets/schema/app.sql; StartupService stores it once the app database is built. */
    public static final int APP_DB_VERSION = 112;

    /**
     * Event tables that hold the user's own data rather than content from the hub ("player" holds
     * the game's encryption keys, see SecureKey; "notifications" holds which hub messages were read).
     */
    static final String[] USER_DATA_TABLES = new String[]{
            "bookmarks",
            "compass_items",
            "ratings",
            "reminders",
            "schedule_items",
            "schedule_item_invitees",
            "contacts",
            "scans",
            "social_connections",
            "player",
            "event_settings",
            "notifications",
    };

    /** Only these rows of a user table are the user's; other tables are kept whole. */
    private static final Map<String, String> USER_ROWS = new LinkedHashMap<String, String>();

    static {
        USER_ROWS.put("event_settings", "is_user_setting = 1");
    }

    private static final DataMigrationManager instance = new DataMigrationManager();

    private DBContextType savedType;
    private final Map<String, List<ContentValues>> savedRows = new LinkedHashMap<String, List<ContentValues>>();
    private final Map<String, String> savedTableSql = new LinkedHashMap<String, String>();

    public static DataMigrationManager getInstance() {
        return instance;
    }

    /** True when the app database file is missing or was built from an older schema version. */
    public boolean databaseRecopyNeeded() {
        return PreferencesHelper.getAppDbVersion() < APP_DB_VERSION
                || !new File(DatabaseHelper.getAppDBFullPath()).exists();
    }

    /** Copies the user tables of the current database of that kind into memory. */
    public synchronized void saveUserData(DBContextType type) {
        savedRows.clear();
        savedTableSql.clear();
        savedType = type;
        SQLiteDatabase db = StorageManager.getInstance().getDatabase(type);
        if (db == null) {
            return;
        }
        for (String table : USER_DATA_TABLES) {
            if (!StorageManager.getInstance().getDatabaseQueryHelper().isTableExists(table, type)) {
                continue;
            }
            List<ContentValues> rows = new ArrayList<ContentValues>();
            Cursor cursor = db.query(table, null, USER_ROWS.get(table), null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    rows.add(values);
                }
            } finally {
                cursor.close();
            }
            savedRows.put(table, rows);
            Cursor sql = db.rawQuery("SELECT sql FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
            try {
                if (sql.moveToFirst()) {
                    savedTableSql.put(table, sql.getString(0));
                }
            } finally {
                sql.close();
            }
        }
        CCLogger.log(TAG, "saveUserData", "saved tables " + savedRows.keySet());
    }

    /**
     * Writes the saved rows into the (replaced) database, keeping only columns the new tables
     * have; a row with the same key replaces the one in the new file, and a saved table the new
     * file lacks is created as it was. Clears the saved rows.
     */
    public synchronized void restoreUserData() {
        if (savedType == null) {
            return;
        }
        SQLiteDatabase db = StorageManager.getInstance().getDatabase(savedType);
        if (db != null) {
            db.beginTransaction();
            try {
                for (Map.Entry<String, List<ContentValues>> entry : savedRows.entrySet()) {
                    Map<String, String> columns = MigrationSpec.columnsOf(db, entry.getKey());
                    if (columns.isEmpty() && savedTableSql.containsKey(entry.getKey())) {
                        // A table the app created itself (e.g. SecureKey's) is not in the new file.
                        db.execSQL(savedTableSql.get(entry.getKey()));
                        columns = MigrationSpec.columnsOf(db, entry.getKey());
                    }
                    if (columns.isEmpty()) {
                        continue;
                    }
                    for (ContentValues row : entry.getValue()) {
                        ContentValues kept = new ContentValues();
                        for (String key : row.keySet()) {
                            // The primary key is left to the new file; rows match on their unique oid.
                            if (!"pk".equals(key) && columns.containsKey(key)) {
                                putValue(kept, key, row.get(key));
                            }
                        }
                        db.insertWithOnConflict(entry.getKey(), null, kept, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        savedRows.clear();
        savedTableSql.clear();
        savedType = null;
    }

    private static void putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof byte[]) {
            values.put(key, (byte[]) value);
        } else {
            values.put(key, value.toString());
        }
    }
}
