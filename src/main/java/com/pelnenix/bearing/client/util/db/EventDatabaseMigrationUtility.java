/*
 * Applies one MigrationSpec to an event's database inside a single transaction, while holding
 * StorageManager's event mutex. Failures come back as a MigrationStatus rather than an exception,
 * and a full disk is reported apart from every other error. The two-argument form runs the default
 * table spec; view migration needs a second call with NativeSpec.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.util.CCLogger;

/**
 * Brings a downloaded event database up to the schema in assets/schema/event.sql: first the
 * tables (default spec), then the views (MigrationSpec.NativeSpec).
 */
public final class EventDatabaseMigrationUtility {

    private static final String TAG = EventDatabaseMigrationUtility.class.getSimpleName();

    public enum MigrationStatus {
        SUCCESS,
        OUT_OF_SPACE_ERROR,
        GENERAL_ERROR
    }

    private EventDatabaseMigrationUtility() {
    }

    public static MigrationStatus migrate(Context context, String eventOid) {
        return migrate(context, eventOid, new MigrationSpec());
    }

    public static MigrationStatus migrate(Context context, String eventOid, MigrationSpec spec) {
        synchronized (StorageManager.getMutexObject(DBContextType.EVENT)) {
            // getEventDatabase returns null when the event has no database file, so that case
            // returns GENERAL_ERROR before any transaction starts.
            SQLiteDatabase db = StorageManager.getInstance().getEventDatabase(eventOid);
            if (db == null) {
                CCLogger.warn(TAG, "migrate", "no database for event " + eventOid);
                return MigrationStatus.GENERAL_ERROR;
            }
            db.beginTransaction();
            try {
                spec.apply(context, db, MigrationSpec.EVENT_SCHEMA);
                // Reached only after every statement has applied, so any exception makes
                // endTransaction roll back and leaves the schema as it was.
                db.setTransactionSuccessful();
                return MigrationStatus.SUCCESS;
            } catch (SQLiteFullException e) {
                CCLogger.error(TAG, "migrate", "out of space migrating event " + eventOid, e);
                return MigrationStatus.OUT_OF_SPACE_ERROR;
            } catch (Exception e) {
                CCLogger.error(TAG, "migrate", "failed to migrate event " + eventOid, e);
                return MigrationStatus.GENERAL_ERROR;
            } finally {
                db.endTransaction();
            }
        }
    }
}
