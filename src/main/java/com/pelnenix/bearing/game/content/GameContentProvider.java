/*
 * Exposes the game tables of the local SQLite database through content URIs of the form
 * game/<table>/ for a whole table and game/<table>/<id> for one row. Each operation resolves the
 * URI to a table name with the shared UriMatcher and, when the URI carries an id, narrows the
 * selection to that rowid. It then runs the statement on the writable database from
 * GameDatabaseHelper and notifies the ContentResolver when something changed. Query cursors
 * register for those notifications, so observers are told after inserts, updates and deletes.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

public class GameContentProvider extends ContentProvider {
    /**
     * Static and assigned in onCreate; every operation reads it, so none can run before the
     * provider has been created.
     */
    private static GameDatabaseHelper database;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // Used for the URIMatcher
    private static final int ACHIEVEMENTS = 100;
    /**
     * Every item code (200-205) is above every table code (100-105), and query, update and delete
     * tell them apart with a single >= ACHIEVEMENT_ID test, so a new table must keep that
     * ordering.
     */
    private static final int ACHIEVEMENT_ID = 200;
    private static final int CATEGORIES = 101;
    private static final int CATEGORY_ID = 201;
    private static final int GAME_INFOS = 102;
    private static final int GAME_INFO_ID = 202;
    private static final int RULE_ACTIONS = 103;
    private static final int RULE_ACTION_ID = 203;
    private static final int USERS_PROGRESS = 104;
    private static final int USER_PROGRESS_ID = 204;
    private static final int USERS = 105;
    private static final int USER_ID = 205;

    private static final String AUTHORITY = "com.pelnenix.appGOz5rjFBqK.game.provider";

    private static String getBasePath(String basePath) {
        return "game/" + basePath + "/";
    }

    /**
     * UriMatcher matches "#" against a numeric segment only, so game/achievements/42 matches
     * ACHIEVEMENT_ID and game/achievements/abc matches nothing.
     */
    private static String getItemBasePath(String basePath) {
        return getBasePath(basePath) + "#";
    }

    /**
     * Returns the table URI with its trailing slash; insert appends the new row id to it with
     * ContentUris.withAppendedId.
     */
    public static Uri getUri(String tableName) {
        String uriString = "content://" + AUTHORITY + "/" + getBasePath(tableName);
        return Uri.parse(uriString);
    }

    static {
        uriMatcher.addURI(AUTHORITY, getBasePath("achievements"), ACHIEVEMENTS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("achievements"), ACHIEVEMENT_ID);

        uriMatcher.addURI(AUTHORITY, getBasePath("categories"), CATEGORIES);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("categories"), CATEGORY_ID);

        uriMatcher.addURI(AUTHORITY, getBasePath("game_info"), GAME_INFOS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("game_info"), GAME_INFO_ID);

        uriMatcher.addURI(AUTHORITY, getBasePath("rule_actions"), RULE_ACTIONS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("rule_actions"), RULE_ACTION_ID);

        uriMatcher.addURI(AUTHORITY, getBasePath("player_progress"), USERS_PROGRESS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_progress"), USER_PROGRESS_ID);

        uriMatcher.addURI(AUTHORITY, getBasePath("player"), USERS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player"), USER_ID);
    };

    @Override
    public boolean onCreate() {
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // getTableName runs first and throws for an unknown URI, so the match test below only sees
        // registered codes, never NO_MATCH.
        String table = getTableName(uri);
        // An item code (2xx) selects the one row whose id ends the URI.
        if (uriMatcher.match(uri) >= ACHIEVEMENT_ID) {
            // For game/player/7 with selection "score > ?" and args {"10"}, this gives "(score >
            // ?) AND (rowid = ?)" with args {"10", "7"}; with no selection it is just "rowid = ?".
            // The id is bound as an argument, not placed in the SQL text.
            selection = DatabaseUtils.concatenateWhere(selection, "rowid = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
        }

        SQLiteDatabase sqlDB = database.getWritableDatabase();

        Cursor cursor;

        if (!(sqlDB instanceof SQLiteDatabase))
            cursor = sqlDB.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        else
            cursor = SQLiteInstrumentation.query((SQLiteDatabase) sqlDB, table, projection, selection, selectionArgs, null, null, sortOrder);

        if (cursor != null) {
            // Observers of this URI hear from insert, bulkInsert, update and delete.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the table is taken from the URI; an id segment on an item URI is not used, and the
        // row gets a new rowid.
        String table = getTableName(uri);

        SQLiteDatabase sqlDB = database.getWritableDatabase();

        long rowID;

        if (!(sqlDB instanceof SQLiteDatabase))
            rowID = sqlDB.insert(table, null, values);
        else
            rowID = SQLiteInstrumentation.insert((SQLiteDatabase) sqlDB, table, null, values);

        // SQLiteDatabase.insert returns -1 on failure, which leaves Uri.EMPTY and sends no
        // notification.
        Uri result = Uri.EMPTY;
        if (rowID >= 0) {
            Uri tableUri = getUri(table);
            result = ContentUris.withAppendedId(tableUri, rowID);
            // Notifies on the URI the caller used rather than on the returned row URI.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        String table = getTableName(uri);
        // Same rowid narrowing as in query, so an item URI deletes at most that one row.
        if (uriMatcher.match(uri) >= ACHIEVEMENT_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, "rowid = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
        }
        int deleteCount;

        SQLiteDatabase sqlDB = database.getWritableDatabase();

        if (!(sqlDB instanceof SQLiteDatabase))
            deleteCount = sqlDB.delete(table, selection, selectionArgs);
        else
            deleteCount = SQLiteInstrumentation.delete((SQLiteDatabase) sqlDB, table, selection, selectionArgs);

        // Notifies only when at least one row was removed; a delete that matches nothing sends no
        // notification.
        if (deleteCount > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return deleteCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        String table = getTableName(uri);
        // Same narrowing for updates; a table URI updates every row the selection matches, or all
        // rows when the selection is null.
        if (uriMatcher.match(uri) >= ACHIEVEMENT_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, "rowid = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
        }
        int updateCount;

        SQLiteDatabase sqlDB = database.getWritableDatabase();

        if (!(sqlDB instanceof SQLiteDatabase))
            updateCount = sqlDB.update(table, values, selection, selectionArgs);
        else
            updateCount = SQLiteInstrumentation.update((SQLiteDatabase) sqlDB, table, values, selection, selectionArgs);

        if (updateCount > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return updateCount;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] bulk) {
        String table = getTableName(uri);
        int result = 0;

        SQLiteDatabase sqlDB = database.getWritableDatabase();

        // All rows go into one transaction, so either all are committed or, if insertOrThrow
        // throws, none are.
        sqlDB.beginTransaction();
        try {
            for (ContentValues value : bulk) {
                long id;
                if (!(sqlDB instanceof SQLiteDatabase))
                    id = sqlDB.insertOrThrow(table, null, value);
                else
                    id = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) sqlDB, table, null, value);
                if (id < 0)
                    break;
                result++;
            }

            // An empty array reaches this point with result 0, commits an empty transaction and
            // still sends a notification.
            if (result >= 0) {
                sqlDB.setTransactionSuccessful();
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } finally {
            // Runs even when an insert throws; without setTransactionSuccessful the transaction is
            // rolled back and the exception passes to the caller.
            sqlDB.endTransaction();
        }
        return result;
    }

    /**
     * Maps both codes of each table to one table name; the names must match the CREATE TABLE
     * statements in GameDatabaseHelper.
     */
    private String getTableName(Uri uri) {
        String table;
        int uriType = uriMatcher.match(uri);

        switch (uriType) {
            case ACHIEVEMENTS:
            case ACHIEVEMENT_ID:
                table = "achievements";
                break;
            case CATEGORIES:
            case CATEGORY_ID:
                table = "categories";
                break;
            case GAME_INFOS:
            case GAME_INFO_ID:
                table = "game_info";
                break;
            case RULE_ACTIONS:
            case RULE_ACTION_ID:
                table = "rule_actions";
                break;
            case USERS_PROGRESS:
            case USER_PROGRESS_ID:
                table = "player_progress";
                break;
            case USERS:
            case USER_ID:
                table = "player";
                break;
            default:
                // Every public operation except getType calls this first, so an unregistered URI
                // fails here before the database is opened.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return table;
    }
}
