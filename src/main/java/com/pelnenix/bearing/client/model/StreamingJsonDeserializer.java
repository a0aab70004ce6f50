package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.JsonReader;
import android.util.JsonToken;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the hub's changed rows of one table and writes them to the event database. The body is a
 * JSON array of rows, each an object of column values or a one-key object naming the kind of
 * record around them ({"activity": {...}}); the array may also come wrapped in an object, as
 * {"rows": [...]}. Rows are read one at a time from the stream and written in one transaction: a
 * row replaces the stored row with the same oid or is inserted. Columns the table lacks are
 * skipped; nested objects and arrays are stored as JSON text, booleans as 1 or 0.
 */
public class StreamingJsonDeserializer {

    private static final String TAG = StreamingJsonDeserializer.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    protected final String tableName;

    public StreamingJsonDeserializer(String tableName) {
        this.tableName = tableName;
    }

    /**
     * @return the number of rows written
     * @throws SyncException when the body is not readable JSON rows
     * @throws DatabaseException when the rows could not be written
     */
    public int deserializeAndSaveObjects(String response) throws SyncException, DatabaseException {
        // The variable is final so the anonymous DBTransaction below can read it.
        final List<ContentValues> rows;
        try {
            rows = readRows(response);
        } catch (IOException e) {
            throw new SyncException(e);
        } catch (IllegalStateException e) {
            // JsonReader throws IllegalStateException when a token is not the expected kind; for
            // example, a body that is a bare string fails in beginArray and is reported as a
            // SyncException.
            throw new SyncException(e);
        }
        // An empty or blank body, or an array holding no objects, returns 0 without opening the
        // database.
        if (rows.isEmpty()) {
            return 0;
        }

        final DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        final Set<String> columns = tableColumns(helper);
        if (columns.isEmpty()) {
            throw new DatabaseException("no table " + tableName + " in the event database");
        }

        boolean ok = helper.executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder databaseHolder) {
                for (ContentValues row : rows) {
                    // The hook runs on the raw parsed row before filtering, so keys a subclass
                    // adds or renames still pass through the column check below.
                    prepareRow(row);
                    ContentValues values = new ContentValues();
                    for (String key : row.keySet()) {
                        // The hub's pk is never written, so each row's local primary key stays as
                        // the database assigned it.
                        if (columns.contains(key) && !"pk".equals(key)) {
                            putValue(values, key, row.get(key));
                        }
                    }
                    String oid = values.getAsString("oid");
                    // The stored row is matched by oid; a row without an oid always falls through
                    // to an insert. For example, oid "a1" already stored gives updated = 1 and no
                    // insert, while a new oid gives 0 and is inserted.
                    int updated = oid == null ? 0 : helper.update(DBContext.DBContextType.EVENT, tableName, values, "oid = ?", new String[]{oid});
                    if (updated == 0) {
                        helper.insertOrThrow(DBContext.DBContextType.EVENT, tableName, null, values);
                    }
                    // Other threads waiting for the event database get a chance to run between
                    // rows of a long batch.
                    databaseHolder.yieldIfContendedSafely();
                }
                return true;
            }
        });
        // A false result from the helper's transaction becomes a DatabaseException, so the caller
        // never gets a count for a failed write.
        if (!ok) {
            throw new DatabaseException("failed to save rows of " + tableName);
        }
        if (DEBUG) CCLogger.verbose(TAG, "deserializeAndSaveObjects", tableName + ": " + rows.size() + " rows");
        // The count is every parsed object row, whether it was updated or inserted.
        return rows.size();
    }

    /**
     * Lets a subclass adjust a row before it is written.
     */
    protected void prepareRow(ContentValues row) {
    }

    /**
     * A null cursor yields an empty set, which the caller treats as a missing table.
     */
    private Set<String> tableColumns(DatabaseQueryHelper helper) {
        Set<String> columns = new HashSet<String>();
        Cursor cursor = helper.rawQuery(DBContext.DBContextType.EVENT, "PRAGMA table_info(" + tableName + ")", null);
        if (cursor != null) {
            try {
                // The column index of "name" is looked up once, because it is the same for every
                // row of table_info.
                int nameIndex = cursor.getColumnIndex("name");
                while (cursor.moveToNext()) {
                    columns.add(cursor.getString(nameIndex));
                }
            } finally {
                cursor.close();
            }
        }
        return columns;
    }

    /**
     * readRow produces only null, Long, Double, Integer (booleans as 1/0) or String values;
     * anything else falls to the toString branch.
     */
    private static void putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else {
            values.put(key, value.toString());
        }
    }

    private static List<ContentValues> readRows(String response) throws IOException {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        // A null or whitespace-only body yields no rows instead of a parse error.
        if (response == null || response.trim().length() == 0) {
            return rows;
        }
        JsonReader reader = new JsonReader(new StringReader(response));
        try {
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                // a wrapper object: its first array holds the rows
                reader.beginObject();
                // Every array-valued member of the wrapper object is read as rows and appended in
                // order; members of any other kind are skipped.
                while (reader.hasNext()) {
                    // The member's name is read only to move the reader to its value; it is not
                    // used.
                    reader.nextName();
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        readArray(reader, rows);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else {
                // Without a wrapper, the top-level value must be an array; anything else makes
                // beginArray throw.
                readArray(reader, rows);
            }
        } finally {
            reader.close();
        }
        return rows;
    }

    private static void readArray(JsonReader reader, List<ContentValues> rows) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            // Elements that are not objects, such as numbers or strings in the array, are skipped
            // rather than stored.
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                rows.add(readRow(reader));
            } else {
                reader.skipValue();
            }
        }
        reader.endArray();
    }

    private static ContentValues readRow(JsonReader reader) throws IOException {
        ContentValues row = new ContentValues();
        // This holds the nested object only when it is the row's first member; it is later used to
        // unwrap rows of the form {"kind": {...}}.
        JSONObject wrapped = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (reader.peek()) {
                case NULL:
                    reader.nextNull();
                    row.putNull(name);
                    break;
                case BOOLEAN:
                    // SQLite has no boolean type, so true is stored as 1 and false as 0.
                    row.put(name, reader.nextBoolean() ? 1 : 0);
                    break;
                case NUMBER:
                    // nextString returns a number's literal text, and the type is picked from that
                    // text: "42" becomes Long 42, while "4.5" or "1e3" become a Double (1e3 gives
                    // 1000.0).
                    String number = reader.nextString();
                    if (number.contains(".") || number.contains("e") || number.contains("E")) {
                        row.put(name, Double.valueOf(number));
                    } else {
                        row.put(name, Long.valueOf(number));
                    }
                    break;
                case BEGIN_OBJECT:
                case BEGIN_ARRAY:
                    Object nested = readNested(reader);
                    // row.size() == 0 means this nested value is the first member, and only an
                    // object, not an array, counts as a wrapper.
                    if (row.size() == 0 && nested instanceof JSONObject) {
                        wrapped = (JSONObject) nested;
                    }
                    // The nested value is still stored as JSON text, so if the object turns out to
                    // have more members it is kept as an ordinary text column.
                    row.put(name, nested.toString());
                    break;
                default:
                    row.put(name, reader.nextString());
                    break;
            }
        }
        // As an example, {"activity": {"oid": "a1", "done": true}} becomes a row with oid "a1" and
        // done 1. {"activity": {...}, "oid": "a1"} has two members, so it stays as read, with
        // activity held as JSON text.
        reader.endObject();
        // A row wrapped in a one-key object naming its kind, e.g. {"activity": {...}}.
        return row.size() == 1 && wrapped != null ? rowOf(wrapped) : row;
    }

    /**
     * Values here come from readNested: null/NULL, Boolean, Long, Double, String, or nested
     * JSONObject/JSONArray. Booleans become 1/0, and nested structures become their JSON text.
     */
    private static ContentValues rowOf(JSONObject json) {
        ContentValues row = new ContentValues();
        java.util.Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            Object value = json.opt(name);
            if (value == null || value == JSONObject.NULL) {
                row.putNull(name);
            } else if (value instanceof Boolean) {
                row.put(name, ((Boolean) value) ? 1 : 0);
            } else if (value instanceof Long) {
                row.put(name, (Long) value);
            } else if (value instanceof Double) {
                row.put(name, (Double) value);
            } else {
                row.put(name, value.toString());
            }
        }
        return row;
    }

    /**
     * readNested recursively rebuilds the value at the reader as an org.json tree, using the same
     * number rule as readRow, so that nested parts can be stored as JSON text.
     */
    private static Object readNested(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                JSONObject object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    try {
                        // JSONObject.put rejects non-finite doubles; for example, "1e400" parses
                        // to Infinity, and the resulting JSONException surfaces as an IOException
                        // and then as a SyncException.
                        object.put(name, readNested(reader));
                    } catch (org.json.JSONException e) {
                        throw new IOException(e);
                    }
                }
                reader.endObject();
                return object;
            case BEGIN_ARRAY:
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) {
                    array.put(readNested(reader));
                }
                reader.endArray();
                return array;
            case NULL:
                reader.nextNull();
                // The JSONObject.NULL sentinel keeps the key present, so it prints as null in the
                // stored JSON text.
                return JSONObject.NULL;
            case BOOLEAN:
                return reader.nextBoolean();
            case NUMBER:
                String number = reader.nextString();
                return number.contains(".") || number.contains("e") || number.contains("E")
                        ? (Object) Double.valueOf(number) : (Object) Long.valueOf(number);
            default:
                return reader.nextString();
        }
    }
}
