/*
 * Wraps SQLiteDatabase calls: each method first gets the database for a DBContextType or DBContext
 * from the StorageManager given at construction, then runs the statement. Queries, update and
 * delete catch SQLException, log it and return null or 0, while execSQL and insertOrThrow let it
 * reach the caller; executeInTransaction commits only when its work returns true.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

import java.util.List;

/**
 * Runs queries and writes against the app database or the current event database. Reads return
 * null (and writes 0 or -1) when the database is missing or the statement fails, and the failure
 * is logged.
 */
public class DatabaseQueryHelper {

    private static final String TAG = DatabaseQueryHelper.class.getSimpleName();

    private final StorageManager storageManager;

    /**
     * Package-private, so only code in this package can create the helper.
     */
    DatabaseQueryHelper(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    /**
     * Looked up on every call rather than kept, so each call uses whatever StorageManager returns
     * at that moment.
     */
    private SQLiteDatabase db(DBContextType type) {
        return storageManager.getDatabase(type);
    }

    /** "1", "true", "t", "yes" and "y" (any case) are true; everything else, null included, is false. */
    public static boolean convertStringToBoolean(String value) {
        if (value == null) {
            return false;
        }
        // Lowercased with Locale.US so the device locale cannot change letters such as I; e.g. "
        // YES " is trimmed to "yes" and is true.
        String v = value.trim().toLowerCase(java.util.Locale.US);
        return v.equals("1") || v.equals("true") || v.equals("t") || v.equals("yes") || v.equals("y");
    }

    public Cursor query(DBContextType type, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy) {
        // Not distinct and without a limit.
        return query(db(type), false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(DBContextType type, boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return query(db(type), distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(DBContext context, boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return query(storageManager.getDatabase(context), distinct, table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
    }

    private Cursor query(SQLiteDatabase db, boolean distinct, String table, String[] columns, String selection,
                         String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        // Every query form ends here; a missing database gives null without a log entry, while an
        // SQLException is logged with the table and selection.
        if (db == null) {
            return null;
        }
        try {
            return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (SQLException e) {
            CCLogger.error(TAG, "query", "table=" + table + " selection=" + selection, e);
            return null;
        }
    }

    public Cursor rawQuery(DBContextType type, String sql, String[] selectionArgs) {
        SQLiteDatabase db = db(type);
        if (db == null) {
            return null;
        }
        try {
            // The SQL text runs as given, with selectionArgs bound to its ? placeholders.
            return db.rawQuery(sql, selectionArgs);
        } catch (SQLException e) {
            CCLogger.error(TAG, "rawQuery", sql, e);
            return null;
        }
    }

    /** A raw query on the event database. */
    public Cursor cursorForRawQuery(String sql) {
        // No bind arguments are passed, so the SQL must carry any values itself.
        return rawQuery(DBContextType.EVENT, sql, null);
    }

    public void execSQL(DBContextType type, String sql) {
        SQLiteDatabase db = db(type);
        if (db == null) {
            CCLogger.warn(TAG, "execSQL", "no database for " + type);
            return;
        }
        // There is no try here, so an SQLException from the statement reaches the caller.
        db.execSQL(sql);
    }

    /** Inserts the row; throws SQLException when the insert fails, returns -1 without a database. */
    public long insertOrThrow(DBContextType type, String table, String nullColumnHack, ContentValues values) {
        SQLiteDatabase db = db(type);
        if (db == null) {
            return -1;
        }
        return db.insertOrThrow(table, nullColumnHack, values);
    }

    /** Inserts the row, replacing a row that has the same unique key; -1 on failure. */
    public long replace(DBContextType type, String table, ContentValues values) {
        SQLiteDatabase db = db(type);
        if (db == null) {
            return -1;
        }
        // SQLiteDatabase.replace catches SQLException itself and returns -1, so no try is needed
        // here.
        return db.replace(table, null, values);
    }

    public int update(DBContextType type, String table, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = db(type);
        if (db == null) {
            return 0;
        }
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (SQLException e) {
            CCLogger.error(TAG, "update", "table=" + table, e);
            return 0;
        }
    }

    public int delete(DBContextType type, String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = db(type);
        if (db == null) {
            return 0;
        }
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (SQLException e) {
            CCLogger.error(TAG, "delete", "table=" + table, e);
            return 0;
        }
    }

    /** Deletes the rows whose column holds one of the values; an empty list deletes nothing. */
    public int delete(DBContextType type, String table, String column, List<String> values) {
        // Returns before touching the database when there is nothing to delete.
        if (values == null || values.isEmpty()) {
            return 0;
        }
        // One placeholder per value keeps the values bound rather than pasted into the SQL; three
        // values give "column IN (?,?,?)".
        StringBuilder where = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        where.append(")");
        return delete(type, table, where.toString(), values.toArray(new String[values.size()]));
    }

    public int deleteAll(DBContextType type, String table) {
        // The clause "1" is true for every row, so the table is emptied; the cast picks the
        // String[] overload over the List one.
        return delete(type, table, "1", (String[]) null);
    }

    public boolean isTableExists(String table, DBContextType type) {
        // Views count as well; the name is bound as an argument, and a null cursor from a failed
        // query means false.
        Cursor cursor = rawQuery(type, "SELECT name FROM sqlite_master WHERE type IN ('table','view') AND name = ?",
                new String[]{table});
        if (cursor == null) {
            return false;
        }
        try {
            // moveToFirst is true only when a matching row exists; the cursor is closed before
            // either result returns.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs the work in one transaction; it is committed only when the work returns true.
     * Returns the work's result, or false when there is no database or the work threw.
     */
    public boolean executeInTransaction(DBContextType type, DBTransaction transaction) {
        SQLiteDatabase db = db(type);
        if (db == null) {
            return false;
        }
        boolean ok = false;
        // endTransaction in the finally commits only if setTransactionSuccessful ran, and rolls
        // back otherwise.
        db.beginTransaction();
        try {
            // The holder is given this same db, the one the transaction was begun on.
            ok = transaction.runWithDb(new SQLiteDatabaseHolder(db));
            if (ok) {
                db.setTransactionSuccessful();
            }
        } catch (RuntimeException e) {
            // A RuntimeException from the work skips setTransactionSuccessful, so the transaction
            // rolls back; it is logged and false is returned.
            CCLogger.error(TAG, "executeInTransaction", e.getMessage(), e);
            ok = false;
        } finally {
            db.endTransaction();
        }
        return ok;
    }
}
