package com.pelnenix.bearing.client.util.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Owns the open databases: the app database and one connection per event database. "The event
 * database" means the database of the event set with setEventDatabaseOid, which follows the
 * selected event whenever the selection changes.
 */
public class StorageManager {

    private static final String TAG = StorageManager.class.getSimpleName();

    private static final StorageManager instance = new StorageManager();

    private static final Object APP_MUTEX = new Object();
    private static final Object EVENT_MUTEX = new Object();

    private static String eventDatabaseOid;
    private static String lastSelectedEventOid;

    private final DatabaseQueryHelper databaseQueryHelper = new DatabaseQueryHelper(this);
    private SQLiteDatabase appDatabase;
    private final Map<String, SQLiteDatabase> eventDatabases = new HashMap<String, SQLiteDatabase>();

    public static StorageManager getInstance() {
        return instance;
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        return databaseQueryHelper;
    }

    public static Object getMutexObject(DBContextType type) {
        return type == DBContextType.APP ? APP_MUTEX : EVENT_MUTEX;
    }

    public static String getEventDBName(String eventOid) {
        return eventOid + ".sqlite3";
    }

    /**
     * The oid of the event database queries go to: the last one set, or the selected event once the
     * selection changes.
     */
    public static synchronized String getEventDatabaseOid() {
        String selected = Event.getSelectedEventOid();
        if (selected != null && !selected.equals(lastSelectedEventOid)) {
            lastSelectedEventOid = selected;
            eventDatabaseOid = selected;
        }
        return eventDatabaseOid;
    }

    public static synchronized void setEventDatabaseOid(String eventOid) {
        eventDatabaseOid = eventOid;
    }

    /** Creates the asset, temp and event database folders. */
    public static void initAssetFileSystem() {
        new File(FileManager.getAssetAbsolutePath(), "events").mkdirs();
        new File(FileManager.getTempAbsolutePath()).mkdirs();
        new File(DatabaseHelper.getEventDBDirForOid("")).mkdirs();
    }

    /** The open database of the given kind, or null when the event database does not exist. */
    public SQLiteDatabase getDatabase(DBContextType type) {
        if (type == DBContextType.APP) {
            return getAppDatabase();
        }
        return getEventDatabase(getEventDatabaseOid());
    }

    public SQLiteDatabase getDatabase(DBContext context) {
        if (context instanceof DBContext.EventDb) {
            return getEventDatabase(((DBContext.EventDb) context).getEventOid());
        }
        return getAppDatabase();
    }

    /**
     * The app database, opened on first use. A database file created here gets the app schema at
     * once, so app tables can be read before StartupService has finished.
     */
    public synchronized SQLiteDatabase getAppDatabase() {
        if (appDatabase == null || !appDatabase.isOpen()) {
            String path = DatabaseHelper.getAppDBFullPath();
            boolean created = !new File(path).exists();
            appDatabase = DatabaseHelper.open(path);
            if (created) {
                try {
                    new MigrationSpec().apply(ApplicationDelegate.getContext(), appDatabase, MigrationSpec.APP_SCHEMA);
                } catch (IOException e) {
                    CCLogger.error(TAG, "getAppDatabase", "cannot read the app schema", e);
                }
            }
        }
        return appDatabase;
    }

    /** The event's database, opened on first use; null when the event has no database file. */
    public synchronized SQLiteDatabase getEventDatabase(String eventOid) {
        if (eventOid == null) {
            return null;
        }
        SQLiteDatabase db = eventDatabases.get(eventOid);
        if (db != null && db.isOpen()) {
            return db;
        }
        String path = DatabaseHelper.getEventDBFullPathForOid(eventOid);
        if (!new File(path).exists()) {
            CCLogger.warn(TAG, "getEventDatabase", "no database for event " + eventOid);
            return null;
        }
        db = DatabaseHelper.open(path);
        eventDatabases.put(eventOid, db);
        return db;
    }

    public synchronized void closeEventDatabase(String eventOid) {
        SQLiteDatabase db = eventDatabases.remove(eventOid);
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    public synchronized void closeAppDatabase() {
        if (appDatabase != null && appDatabase.isOpen()) {
            appDatabase.close();
        }
        appDatabase = null;
    }

    /** Closes the database so the next use opens the file again (after the file was replaced). */
    public void forceReloadDatabase(DBContext context) {
        if (context instanceof DBContext.EventDb) {
            closeEventDatabase(((DBContext.EventDb) context).getEventOid());
        } else {
            closeAppDatabase();
        }
    }
}
