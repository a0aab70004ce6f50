/*
 * SyncObject keeps all of an object's state in the single ContentValues field values, which is
 * read and written through the typed get and put methods. Subclasses add their columns by
 * extending propertyNamesAndTypes, and propertyType from that map decides how booleans cross JSON
 * in both directions. save and delete resolve the table and database, work on the SQLiteDatabase
 * from StorageManager, and then call notifyChanged so content observers refresh. The find methods
 * all pass through findInTable, which builds one object per cursor row with fromCursor. Parcelling
 * writes and reads only values, so an object survives a Parcel with every key it holds, including
 * keys the table lacks.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Base of the models: one row of a table, held as column values. Rows are found with the static
 * find* methods, written with save() (insert, or update of the row with the same oid) and removed
 * with delete(). The table comes from getTableName() (by default the class's @DatabaseTable), the
 * database from the class's @DBContext or, without it, from the table name: the app database holds
 * events, app settings and survey respondent tokens, every other table is in the event database.
 * Dates are stored as text "yyyy-MM-dd HH:mm:ss.SSS": in UTC (put/getAsDate) or in the selected
 * event's time zone (putEventTimeZone/getAsEventDate).
 */
public abstract class SyncObject implements IJSONSerializable, Parcelable {

    private static final String TAG = SyncObject.class.getSimpleName();

    /** Tables of the app database; every other table belongs to the event database. */
    private static final Set<String> APP_TABLES = new HashSet<String>(Arrays.asList(
            "events", "app_settings", "survey_respondent_access_tokens"));

    /**
     * values may hold keys the table has no column for; save filters them out through columnsOnly
     * before writing.
     */
    protected ContentValues values;

    public SyncObject() {
        values = new ContentValues();
    }

    public SyncObject(Parcel in) {
        ContentValues read = in.readParcelable(ContentValues.class.getClassLoader());
        // If the parcel yields null, an empty ContentValues is used instead, so values is never
        // null after either constructor.
        values = read != null ? read : new ContentValues();
    }

    // ----------------------------------------------------------------------------------------
    // Properties

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // These columns are shared by every model; subclasses call super and append their own
        // columns after them.
        LinkedHashMap<String, Class<?>> toReturn = new LinkedHashMap<String, Class<?>>();
        toReturn.put("pk", Long.class);
        toReturn.put("oid", String.class);
        toReturn.put("created_at", Date.class);
        toReturn.put("updated_at", Date.class);
        toReturn.put("updated_by", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public String getTableName() {
        // Without the annotation the table is null: save then throws, delete returns 0, and the
        // find methods return empty results.
        DatabaseTable table = getClass().getAnnotation(DatabaseTable.class);
        return table != null ? table.tableName() : null;
    }

    public DBContext.DBContextType getDBContextType() {
        return dbContextTypeFor(getClass(), getTableName());
    }

    static DBContext.DBContextType dbContextTypeFor(Class<?> type, String tableName) {
        DBContext annotation = type.getAnnotation(DBContext.class);
        if (annotation != null) {
            return annotation.value();
        }
        return APP_TABLES.contains(tableName) ? DBContext.DBContextType.APP : DBContext.DBContextType.EVENT;
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getAsString(String key) {
        return values.getAsString(key);
    }

    public Integer getAsInteger(String key) {
        return values.getAsInteger(key);
    }

    public Long getAsLong(String key) {
        return values.getAsLong(key);
    }

    public Double getAsDouble(String key) {
        return values.getAsDouble(key);
    }

    public Float getAsFloat(String key) {
        return values.getAsFloat(key);
    }

    /** Stored booleans may be 1/0, true/false or "t"/"f"; a missing value is false. */
    public boolean getAsBoolean(String key) {
        // The checks are made in order: Boolean as is, then any Number by its int value, then
        // text. For example, 2 gives true, 0.5 gives false (intValue 0), "YES" and " t " give
        // true, and "0" gives false.
        Object value = values.get(key);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = value.toString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equalsIgnoreCase("yes");
    }

    public Date getAsDate(String key) {
        return SyncDateHelper.getDate(getAsString(key), null);
    }

    public Date getAsEventDate(String key) {
        // The zone is that of the event selected at call time, so the same stored text read under
        // another selected event can give a different Date.
        return SyncDateHelper.getDate(getAsString(key), Event.getSelectedEventTimeZone());
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, Integer value) {
        values.put(key, value);
    }

    public void put(String key, Long value) {
        values.put(key, value);
    }

    public void put(String key, Double value) {
        values.put(key, value);
    }

    public void put(String key, Float value) {
        values.put(key, value);
    }

    /** Booleans are stored as 1 or 0. */
    public void put(String key, Boolean value) {
        if (value == null) {
            values.putNull(key);
        } else {
            // Storing 1 or 0 matches what readRow and columnsOnly store, and getAsBoolean reads it
            // back.
            values.put(key, value ? 1 : 0);
        }
    }

    public void put(String key, byte[] value) {
        values.put(key, value);
    }

    public void put(String key, Date value) {
        if (value == null) {
            values.putNull(key);
        } else {
            values.put(key, SyncDateHelper.formatForDB(value, null));
        }
    }

    public void putEventTimeZone(String key, Date value) {
        if (value == null) {
            values.putNull(key);
        } else {
            // This write pairs with getAsEventDate, so both should run with the same event
            // selected.
            values.put(key, SyncDateHelper.formatForDB(value, Event.getSelectedEventTimeZone()));
        }
    }

    public void remove(String key) {
        values.remove(key);
    }

    public String getOid() {
        return getAsString("oid");
    }

    public void setOid(String oid) {
        put("oid", oid);
    }

    public Long getPk() {
        return getAsLong("pk");
    }

    public void setPk(Long pk) {
        put("pk", pk);
    }

    public Date getCreatedAt() {
        return getAsDate("created_at");
    }

    public void setCreatedAt(Date createdAt) {
        put("created_at", createdAt);
    }

    public Date getUpdatedAt() {
        return getAsDate("updated_at");
    }

    public void setUpdatedAt(Date updatedAt) {
        put("updated_at", updatedAt);
    }

    /** Who changed the row last: "S" for the server (hub), "C" for this client. */
    public String getUpdatedBy() {
        return getAsString("updated_by");
    }

    public void setUpdatedBy(String updatedBy) {
        put("updated_by", updatedBy);
    }

    // ----------------------------------------------------------------------------------------
    // JSON

    /** Takes every key of the JSON object as a column value; nested objects and arrays are kept as JSON text. */
    public void populateFromJSON(JSONObject json) {
        if (json == null) {
            return;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // The declared type is needed only for the branch that turns text into a boolean
            // column value.
            Class<?> type = propertyType(key);
            if (value == null || value == JSONObject.NULL) {
                values.putNull(key);
            } else if (value instanceof Boolean) {
                put(key, (Boolean) value);
            } else if (value instanceof Integer) {
                // Integer and Long values keep their type; any other Number, such as a Double, is
                // stored as a double.
                values.put(key, (Integer) value);
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).doubleValue());
            } else if ((type == Boolean.class || type == boolean.class) && value instanceof String) {
                // Only "1" or "true" in any case gives 1 for a boolean column; any other text,
                // including "false", gives 0.
                put(key, "1".equals(value) || "true".equalsIgnoreCase((String) value));
            } else {
                // Nested JSONObject and JSONArray values land here and are kept as their JSON
                // text.
                values.put(key, value.toString());
            }
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        for (String key : values.keySet()) {
            // pk is the local primary key, so it is left out of the JSON.
            if ("pk".equals(key)) {
                continue;
            }
            Object value = values.get(key);
            Class<?> type = propertyType(key);
            try {
                if (value == null) {
                    json.put(key, JSONObject.NULL);
                } else if (type == Boolean.class || type == boolean.class) {
                    // A boolean column is emitted as true or false whatever its stored form; for
                    // example, a stored 1 or "1" becomes true.
                    json.put(key, getAsBoolean(key));
                } else if (value instanceof byte[]) {
                    // Byte arrays have no JSON form and are omitted.
                    continue;
                } else {
                    json.put(key, value);
                }
            } catch (JSONException e) {
                CCLogger.warn(TAG, "toJSON", "skipping " + key + ": " + e.getMessage());
            }
        }
        return json;
    }

    /** A new object of the class filled from the JSON object, or null when either is null. */
    public static <T extends SyncObject> T fromJSON(Class<T> type, JSONObject json) {
        if (type == null || json == null) {
            return null;
        }
        // The class needs a no-argument constructor that newInstance can reach.
        T object = newInstance(type);
        object.populateFromJSON(json);
        return object;
    }

    // ----------------------------------------------------------------------------------------
    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only values is written; the Parcel constructor reads it back with readParcelable in the
        // same order.
        dest.writeParcelable(values, flags);
    }

    // ----------------------------------------------------------------------------------------
    // Database

    private static <T extends SyncObject> T newInstance(Class<T> type) {
        try {
            // Instantiation failures are rethrown as DatabaseException, so callers of find and
            // fromJSON see one exception type.
            return type.newInstance();
        } catch (InstantiationException e) {
            throw new DatabaseException("cannot create " + type.getName(), e);
        } catch (IllegalAccessException e) {
            throw new DatabaseException("cannot create " + type.getName(), e);
        }
    }

    private static SQLiteDatabase database(DBContext.DBContextType type) {
        return StorageManager.getInstance().getDatabase(type);
    }

    /**
     * Writes the row: an update of the stored row with the same oid (or, without an oid, the same
     * pk), otherwise an insert, whose primary key is kept. Only columns the table has are
     * written. Throws DatabaseException when the database is missing or the write fails.
     */
    public void save() {
        String table = getTableName();
        SQLiteDatabase db = database(getDBContextType());
        if (db == null || table == null) {
            throw new DatabaseException("no database for table " + table);
        }
        // Keys without a column are dropped, and pk is removed afterwards, so an update never
        // changes the primary key and an insert lets SQLite assign it.
        ContentValues row = columnsOnly(db, table, values);
        row.remove("pk");
        // The mutex from StorageManager for this database is held across the update and the
        // possible insert, so another writer taking the same mutex cannot slip in a row with the
        // same oid between the two.
        synchronized (StorageManager.getMutexObject(getDBContextType())) {
            int updated = 0;
            String oid = getOid();
            Long pk = getPk();
            // An empty oid counts as no oid, and the stored pk is used instead.
            if (oid != null && oid.length() > 0) {
                updated = db.update(table, row, "oid = ?", new String[]{oid});
            } else if (pk != null) {
                updated = db.update(table, row, "pk = ?", new String[]{String.valueOf(pk)});
            }
            // No row was matched (for example, oid "a1" is not stored yet, or the object has
            // neither oid nor pk), so the values are inserted as a new row.
            if (updated == 0) {
                long id = db.insert(table, null, row);
                // SQLiteDatabase.insert reports a failure as -1 instead of throwing.
                if (id == -1) {
                    throw new DatabaseException("failed to insert into " + table);
                }
                // The new row id is copied into pk only when the table has a pk column; this runs
                // table_info a second time.
                if (columnsOf(db, table).contains("pk")) {
                    setPk(id);
                }
            }
        }
        // Observers are notified after the mutex is released, for both the update and the insert
        // path.
        notifyChanged();
    }

    /** Deletes the stored row (by oid, or by pk without an oid); returns the number of rows deleted. */
    public int delete() {
        String table = getTableName();
        SQLiteDatabase db = database(getDBContextType());
        if (db == null || table == null) {
            // Unlike save, a missing database or table is not an error here; it simply reports
            // zero deletions.
            return 0;
        }
        int deleted;
        String oid = getOid();
        Long pk = getPk();
        if (oid != null && oid.length() > 0) {
            deleted = db.delete(table, "oid = ?", new String[]{oid});
        } else if (pk != null) {
            deleted = db.delete(table, "pk = ?", new String[]{String.valueOf(pk)});
        } else {
            deleted = 0;
        }
        // Observers are told only when a row was actually removed.
        if (deleted > 0) {
            notifyChanged();
        }
        return deleted;
    }

    /** Event tables the schedule lists (activity-tracks, my-schedule) are built from. */
    private static final Set<String> SCHEDULE_TABLES = new HashSet<String>(Arrays.asList(
            "activities", "bookmarks", "schedule_items", "schedule_item_invitees"));

    /**
     * Tells content observers that the row changed: the events URIs for an event, otherwise the
     * table's list URI of the selected event (and the schedule lists for the tables they show).
     * Rows written by the down sync (updated_by "S") are announced by the sync per table instead.
     */
    protected void notifyChanged() {
        android.content.Context context = ApplicationDelegate.getContext();
        // Without an application context there is no resolver to notify, so the change goes
        // unannounced.
        if (context == null) {
            return;
        }
        String table = getTableName();
        // The events table lives in the app database and has its own URIs: the list of events, and
        // the single event when the oid is known.
        if ("events".equals(table)) {
            context.getContentResolver().notifyChange(AppContentProvider.getEventsUri(), null);
            if (getOid() != null) {
                context.getContentResolver().notifyChange(AppContentProvider.getEventUri(getOid()), null);
            }
        } else if (getDBContextType() == DBContext.DBContextType.EVENT && !"S".equals(getUpdatedBy())) {
            Event event = Event.getSelectedEvent();
            if (event != null) {
                // List URIs use hyphens where table names use underscores; for example,
                // "schedule_items" becomes "schedule-items".
                Uri uri = EventContentProvider.buildListUri(event, table.replace('_', '-')).build();
                context.getContentResolver().notifyChange(uri, null);
                // A change in these tables also changes the activity-tracks and my-schedule lists,
                // so those URIs are notified too.
                if (SCHEDULE_TABLES.contains(table)) {
                    context.getContentResolver().notifyChange(EventContentProvider.buildListUri(event, "activity-tracks").build(), null);
                    context.getContentResolver().notifyChange(EventContentProvider.buildListUri(event, "my-schedule").build(), null);
                }
            }
        }
    }

    static Set<String> columnsOf(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    /**
     * Values are copied with their types where ContentValues supports them, a Boolean is turned
     * into 1/0, and any other object is stored as its text. Keys without a column are logged and
     * skipped.
     */
    private static ContentValues columnsOnly(SQLiteDatabase db, String table, ContentValues all) {
        Set<String> columns = columnsOf(db, table);
        ContentValues row = new ContentValues();
        for (String key : all.keySet()) {
            if (columns.contains(key)) {
                Object value = all.get(key);
                if (value == null) {
                    row.putNull(key);
                } else if (value instanceof byte[]) {
                    row.put(key, (byte[]) value);
                } else if (value instanceof Long) {
                    row.put(key, (Long) value);
                } else if (value instanceof Integer) {
                    row.put(key, (Integer) value);
                } else if (value instanceof Double) {
                    row.put(key, (Double) value);
                } else if (value instanceof Float) {
                    row.put(key, (Float) value);
                } else if (value instanceof Boolean) {
                    row.put(key, ((Boolean) value) ? 1 : 0);
                } else {
                    row.put(key, value.toString());
                }
            } else {
                CCLogger.verbose(TAG, "save", table + " has no column " + key);
            }
        }
        return row;
    }

    /** An object of the class holding the cursor's current row. */
    public static <T extends SyncObject> T fromCursor(Class<T> type, Cursor cursor) {
        T object = newInstance(type);
        // Every column of the cursor's current row is copied into the new object's values.
        DatabaseUtils.cursorRowToContentValues(cursor, object.values);
        return object;
    }

    private static String tableFor(Class<? extends SyncObject> type) {
        // A throwaway instance is built so that a subclass's overridden getTableName is used; this
        // needs the same no-argument constructor as fromCursor.
        return newInstance(type).getTableName();
    }

    /** Rows of the class's table matching the criteria (null for all), in the given order. */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> type, String criteria, String[] criteriaArgs, String orderBy) {
        return find(type, criteria, criteriaArgs, orderBy, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> type, String criteria) {
        return find(type, criteria, null, null, null);
    }

    public static <T extends SyncObject> T findFirstByCriteria(Class<T> type, String criteria) {
        // The limit "1" makes SQLite return at most one row, and first returns it or null.
        return first(find(type, criteria, null, null, "1"));
    }

    public static <T extends SyncObject> T findFirstByCriteria(Class<T> type, String criteria, String[] criteriaArgs) {
        return first(find(type, criteria, criteriaArgs, null, "1"));
    }

    public static <T extends SyncObject> T findFirstByField(Class<T> type, String field, String value) {
        if (value == null) {
            // In SQL, "= NULL" never matches, so a null value is looked up with IS NULL instead.
            return first(find(type, field + " IS NULL", null, null, "1"));
        }
        return first(find(type, field + " = ?", new String[]{value}, null, "1"));
    }

    public static <T extends SyncObject> T findFirstByOid(Class<T> type, String oid) {
        if (type == null || oid == null) {
            return null;
        }
        return findFirstByField(type, "oid", oid);
    }

    private static <T> T first(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    private static <T extends SyncObject> List<T> find(Class<T> type, String criteria, String[] args, String orderBy, String limit) {
        // A null class gives an empty list instead of failing.
        return type == null ? new ArrayList<T>() : findInTable(type, tableFor(type), criteria, args, orderBy, limit);
    }

    /** Rows of the given table (in the class's database) as objects of the class. */
    static <T extends SyncObject> List<T> findInTable(Class<T> type, String table, String criteria, String[] args,
                                                     String orderBy, String limit) {
        List<T> list = new ArrayList<T>();
        // The database is chosen from the class's annotation together with the given table, which
        // may differ from the class's own table.
        SQLiteDatabase db = database(dbContextTypeFor(type, table));
        if (db == null || table == null) {
            return list;
        }
        // Null columns select every column, so each object holds the full row.
        Cursor cursor = db.query(table, null, criteria, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
