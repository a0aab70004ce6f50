package com.pelnenix.bearing.client.eventguide.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rows of one custom list (table custom_list_items, by list_name) in their sort order. Each row is
 * a JSONObject: oid, list_item_name, subtitle, url, app_url, imageSrc, entity_table_name,
 * entity_record_oid (keys without a value are left out).
 */
public class CustomListModel extends CursorModel<JSONObject> {

    private static final String TAG = CustomListModel.class.getSimpleName();

    private static final String[] COLUMNS = {"oid", "name", "subtitle", "url", "app_url", "asset_url",
            "entity_table_name", "entity_record_oid"};
    private static final String[] KEYS = {"oid", "list_item_name", "subtitle", "url", "app_url", "imageSrc",
            "entity_table_name", "entity_record_oid"};

    private final String listName;

    public CustomListModel(Bundle parameters) {
        listName = (parameters != null) ? parameters.getString("listName") : null;
    }

    /** The uri whose changes this list follows: the event's custom-lists plus the list name. */
    public Uri getContentUri() {
        return EventContentProvider.buildListUri(Event.getSelectedEvent(), "custom-lists").appendPath(String.valueOf(listName)).build();
    }

    @Override
    protected Cursor query() {
        if (listName == null) {
            return null;
        }
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(DBContext.DBContextType.EVENT,
                "custom_list_items", withId(COLUMNS), "list_name = ?", new String[]{listName}, null, null, "sort_order ASC, pk ASC");
        // Changes are announced for the event's custom lists as a whole.
        Uri uri = EventContentProvider.buildListUri(Event.getSelectedEvent(), "custom-lists").build();
        if (cursor != null && EventContentProvider.canRegisterWith(uri)) {
            cursor.setNotificationUri(ApplicationDelegate.getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    protected JSONObject itemForCursor(Cursor cursor) {
        return rowToJson(cursor, COLUMNS, KEYS);
    }

    static String[] withId(String[] columns) {
        String[] all = new String[columns.length + 1];
        all[0] = "pk AS _id";
        System.arraycopy(columns, 0, all, 1, columns.length);
        return all;
    }

    /** The row's non-null values of the columns, each under the key at the same index. */
    static JSONObject rowToJson(Cursor cursor, String[] columns, String[] keys) {
        JSONObject row = new JSONObject();
        try {
            for (int i = 0; i < columns.length; i++) {
                int index = cursor.getColumnIndex(columns[i]);
                if (index >= 0 && !cursor.isNull(index)) {
                    row.put(keys[i], cursor.getString(index));
                }
            }
        } catch (JSONException e) {
            CCLogger.warn(TAG, "rowToJson", e.getMessage());
        }
        return row;
    }
}
