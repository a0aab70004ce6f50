/*
 * Creates and upgrades the local game.db SQLite database that holds the game tables served by the
 * content provider. onCreate builds six tables, and onUpgrade drops them all and calls onCreate
 * again, so every version change discards stored game data. Both steps act only while
 * ApplicationSettings reports the "game" feature enabled. Every statement goes through
 * SQLiteInstrumentation.execSQL when the database passed in is a SQLiteDatabase, and through
 * db.execSQL otherwise.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

public class GameDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "game.db";
    /**
     * Used only to recognise upgrades from the first schema, which had one extra table.
     */
    private static final int VERSION_1 = 1;
    /**
     * Passed to SQLiteOpenHelper as the current schema version; raising it makes the next open of
     * an existing file run onUpgrade.
     */
    private static final int VERSION_8 = 8;

    public GameDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION_8);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate once, when the file is new, and records the version
        // afterwards; with the feature off at that moment the file gets no tables, and onCreate is
        // not called again for this version.
        if (ApplicationSettings.isFeatureEnabled("game")) {
            // None of the tables declares a primary key, so rows are addressed by SQLite's
            // implicit rowid, which the provider's item URIs use.
            String SQL_ACHIEVEMENT =
                    "CREATE TABLE achievements (" +
                            "event_oid varchar(255) NOT NULL," +
                            "uid varchar(255) NOT NULL," +
                            "category_uid  varchar(255) NOT NULL," +
                            "name varchar(255) NOT NULL," +
                            "completion_title varchar(255) NOT NULL," +
                            "completion_text text," +
                            "points INTEGER," +
                            "position INTEGER)";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(SQL_ACHIEVEMENT);
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, SQL_ACHIEVEMENT);
            }

            String SQL_CATEGORY =
                    "CREATE TABLE categories (" +
                            "event_oid varchar(255) NOT NULL," +
                            "uid varchar(255) NOT NULL," +
                            "name varchar(255) NOT NULL," +
                            "position INTEGER)";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(SQL_CATEGORY);
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, SQL_CATEGORY);
            }

            // The end moment is kept in three datetime columns plus a time_zone text; SQLite gives
            // datetime columns NUMERIC affinity and does not enforce varchar lengths.
            String SQL_GAME_INFO =
                    "CREATE TABLE game_info (" +
                            "event_oid varchar(255) NOT NULL," +
                            "enabled INTEGER," +
                            "ends_at datetime," +
                            "end_date datetime," +
                            "end_time datetime," +
                            "time_zone varchar(255))";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(SQL_GAME_INFO);
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, SQL_GAME_INFO);
            }

            String SQL_RULE_ACTION =
                    "CREATE TABLE rule_actions(" +
                            "event_oid varchar(255) NOT NULL," +
                            "achievement_uid varchar(255) NOT NULL," +
                            "trigger_name varchar(255) NOT NULL," +
                            "times INTEGER)";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(SQL_RULE_ACTION);
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, SQL_RULE_ACTION);
            }

            // This player table is the one the provider's USERS and USER_ID codes map to.
            String SQL_USER =
                    "CREATE TABLE player (" +
                            "event_oid varchar(255) NOT NULL," +
                            "uuid varchar(255)," +
                            "anonymous_access_token varchar(255)," +
                            "rank integer," +
                            "score integer)";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(SQL_USER);
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, SQL_USER);
            }

            // Shares the achievement_uid and trigger_name columns with rule_actions and adds a
            // player_uuid.
            String SQL_USER_PROGRESS =
                    "CREATE TABLE player_progress (" +
                            "event_oid varchar(255) NOT NULL," +
                            "player_uuid varchar(255) NOT NULL," +
                            "achievement_uid varchar(255) NOT NULL," +
                            "trigger_name varchar(255) NOT NULL," +
                            "total INTEGER," +
                            "completed INTEGER)";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(SQL_USER_PROGRESS);
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, SQL_USER_PROGRESS);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // With the feature off nothing is dropped or created, yet SQLiteOpenHelper still records
        // newVersion, so the existing tables stay as they are under the new version number.
        if (ApplicationSettings.isFeatureEnabled("game")) {
            // Drop all game tables and recreate them
            if (!(db instanceof SQLiteDatabase)) {
                // IF EXISTS lets the drops succeed when a table is absent, as after an onCreate
                // that ran with the feature off.
                db.execSQL("DROP TABLE IF EXISTS achievements");
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, "DROP TABLE IF EXISTS achievements");
            }
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("DROP TABLE IF EXISTS categories");
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, "DROP TABLE IF EXISTS categories");
            }
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("DROP TABLE IF EXISTS game_info");
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, "DROP TABLE IF EXISTS game_info");
            }
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("DROP TABLE IF EXISTS rule_actions");
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, "DROP TABLE IF EXISTS rule_actions");
            }
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("DROP TABLE IF EXISTS player");
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, "DROP TABLE IF EXISTS player");
            }

            // version 1 had a user_progress table that doesn't get re-created
            if (oldVersion == VERSION_1) {
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL("DROP TABLE IF EXISTS user_progress");
                } else {
                    SQLiteInstrumentation.execSQL((SQLiteDatabase) db, "DROP TABLE IF EXISTS user_progress");
                }
            }
            // player_progress is dropped on every upgrade, unlike user_progress, because onCreate
            // recreates it.
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("DROP TABLE IF EXISTS player_progress");
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, "DROP TABLE IF EXISTS player_progress");
            }

            // Recreates all six tables empty under the current schema; the data dropped above is
            // not copied over.
            onCreate(db);
        }
    }
}
