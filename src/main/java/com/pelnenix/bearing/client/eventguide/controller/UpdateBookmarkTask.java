/*
 * Checks off the UI thread whether the entity behind one list row is bookmarked, then writes the
 * answer into that row and refreshes the fragment's list. doInBackground reads the table name and
 * oid from the row, and onPostExecute stores the result as "is_bookmarked" and tells the adapter
 * to redraw.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads whether the entity of one list row is bookmarked (the row's entity, or the given oid) and
 * shows the result in that row ("is_bookmarked").
 */
class UpdateBookmarkTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = UpdateBookmarkTask.class.getSimpleName();

    private final MultilevelListFragment fragment;
    private final Object item;

    UpdateBookmarkTask(MultilevelListFragment fragment, Object item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    protected Boolean doInBackground(String... oids) {
        // Only JSONObject rows are handled. Any other item returns null, so the JSONObject cast in
        // onPostExecute is only reached for JSON rows.
        if (!(item instanceof JSONObject)) {
            return null;
        }
        JSONObject row = (JSONObject) item;
        String tableName = row.optString("entity_table_name", null);
        // The row's own entity_record_oid wins, and the first execute argument is only the
        // fallback. With no row value and no argument, the oid is null.
        String oid = row.optString("entity_record_oid", (oids != null && oids.length > 0) ? oids[0] : null);
        return new BookmarkHelper().isBookmarked(tableName, oid);
    }

    @Override
    protected void onPostExecute(Boolean bookmarked) {
        if (bookmarked == null) {
            return;
        }
        try {
            ((JSONObject) item).put("is_bookmarked", bookmarked.booleanValue());
        } catch (JSONException e) {
            CCLogger.warn(TAG, "onPostExecute", e.getMessage());
            return;
        }
        // This skips the refresh once the fragment's view is gone. Only a BaseAdapter can be told
        // to redraw here, so other adapters keep their old rows.
        if (fragment.getView() != null) {
            ListAdapter adapter = fragment.getListAdapter();
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }
}
