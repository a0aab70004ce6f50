package com.pelnenix.bearing.client.util.db.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Hands an open database to transaction code.
 */
public class SQLiteDatabaseHolder {

    private final SQLiteDatabase database;

    public SQLiteDatabaseHolder(SQLiteDatabase database) {
        this.database = database;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /** Lets other threads use the database between steps of a long transaction. */
    public boolean yieldIfContendedSafely() {
        return database.yieldIfContendedSafely();
    }
}
