package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.util.CCLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Which statements of a schema file (assets/schema/*.sql, one statement per ';') a migration
 * applies, and how. The default spec brings tables and indexes up to date: a missing table is
 * created, a table missing columns gets them added, and seed rows (INSERT OR IGNORE) are added. NativeSpec rebuilds the views the app
 * reads (the schedule views and the other v_* views).
 */
public class MigrationSpec {

    private static final String TAG = MigrationSpec.class.getSimpleName();

    public static final String EVENT_SCHEMA = "schema/event.sql";
    public static final String APP_SCHEMA = "schema/app.sql";

    private static final Pattern CREATE_TABLE = Pattern.compile(
            "^CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?[`\"]?(\\w+)[`\"]?", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE_VIEW = Pattern.compile(
            "^CREATE\\s+VIEW\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?[`\"]?(\\w+)[`\"]?", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE_INDEX = Pattern.compile(
            "^CREATE\\s+(?:UNIQUE\\s+)?INDEX\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern INSERT_OR_IGNORE = Pattern.compile(
            "^INSERT\\s+OR\\s+IGNORE\\s+", Pattern.CASE_INSENSITIVE);

    /** Tables, indexes and seed rows (INSERT OR IGNORE). */
    public boolean appliesTo(String statement) {
        return CREATE_TABLE.matcher(statement).find() || CREATE_INDEX.matcher(statement).find()
                || INSERT_OR_IGNORE.matcher(statement).find();
    }

    /** The views, rebuilt after the tables are current. */
    public static class NativeSpec extends MigrationSpec {
        @Override
        public boolean appliesTo(String statement) {
            return CREATE_VIEW.matcher(statement).find();
        }
    }

    /** Applies the statements this spec takes from the schema asset to the database. */
    public void apply(Context context, SQLiteDatabase db, String schemaAsset) throws IOException {
        for (String statement : readStatements(context, schemaAsset)) {
            if (appliesTo(statement)) {
                applyStatement(db, statement);
            }
        }
    }

    protected void applyStatement(SQLiteDatabase db, String statement) {
        Matcher table = CREATE_TABLE.matcher(statement);
        Matcher view = CREATE_VIEW.matcher(statement);
        if (table.find()) {
            String name = table.group(1);
            Map<String, String> existing = columnsOf(db, name);
            if (existing.isEmpty()) {
                db.execSQL(statement);
            } else {
                addMissingColumns(db, name, statement, existing);
            }
        } else if (view.find()) {
            db.execSQL("DROP VIEW IF EXISTS " + view.group(1));
            db.execSQL(statement);
        } else {
            db.execSQL(statement);
        }
    }

    /** Adds the columns the schema declares that the existing table lacks. */
    private void addMissingColumns(SQLiteDatabase db, String table, String createStatement, Map<String, String> existing) {
        SQLiteDatabase scratch = SQLiteDatabase.create(null);
        try {
            scratch.execSQL(createStatement);
            Map<String, String> wanted = columnsOf(scratch, table);
            Set<String> have = new HashSet<String>();
            for (String name : existing.keySet()) {
                have.add(name.toLowerCase(Locale.US));
            }
            for (Map.Entry<String, String> column : wanted.entrySet()) {
                if (!have.contains(column.getKey().toLowerCase(Locale.US))) {
                    CCLogger.log(TAG, "addMissingColumns", table + "." + column.getKey());
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column.getKey() + " " + column.getValue());
                }
            }
        } finally {
            scratch.close();
        }
    }

    /** Column names mapped to their declared types; empty when the table does not exist. */
    static Map<String, String> columnsOf(SQLiteDatabase db, String table) {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                columns.put(name, cursor.getString(cursor.getColumnIndex("type")));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    /** The statements of a schema asset, with -- comments removed, split at ';'. */
    public static List<String> readStatements(Context context, String schemaAsset) throws IOException {
        InputStream in = context.getAssets().open(schemaAsset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        StringBuilder text = new StringBuilder();
        for (String line : out.toString("UTF-8").split("\n")) {
            int comment = line.indexOf("--");
            text.append(comment >= 0 ? line.substring(0, comment) : line).append('\n');
        }
        List<String> statements = new ArrayList<String>();
        for (String statement : text.toString().split(";")) {
            String trimmed = statement.trim();
            if (trimmed.length() > 0) {
                statements.add(trimmed);
            }
        }
        return statements;
    }
}
