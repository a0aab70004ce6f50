/*
 * Lists the selected event's beacon triggers: the query runs on the thread pool and its cursor
 * goes to the adapter on the main thread. With no selected event nothing is queried. When the
 * event has no trigger table, queryTriggers returns null. Either way the list stays empty.
 */
package com.pelnenix.bearing.beacons;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelnenix.bearing.client.model.Event;

/**
 * Debug list (nx://beaconTriggers) of the selected event's beacon regions: one entry per
 * beacon_triggers row with its beacon id, active period, proximity, notice and link.
 */
public class BeaconRegionsActivity extends ListActivity {

    private BeaconRegionsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(com.pelnenix.bearing.R.string.beacon_regions_title);

        adapter = new BeaconRegionsAdapter(this, this, null, 0);
        setListAdapter(adapter);

        final String eventOid = Event.getSelectedEventOid();
        if (eventOid != null) {
            new AsyncTask<Void, Void, Cursor>() {
                @Override
                protected Cursor doInBackground(Void... params) {
                    // The trigger table's rowid is exposed as _id because CursorAdapter needs a
                    // column with that name.
                    Cursor cursor = BeaconMonitoringService.queryTriggers(eventOid, new String[] { "rowid AS _id", "oid", "name",
                            "start_at", "end_at", "proximity", "notify_when", "beacon_id_uuid", "beacon_id_major", "beacon_id_minor", "url" });
                    if (cursor != null) {
                        // Forces the query to run here, off the main thread; skipped for the null
                        // cursor of a missing table.
                        cursor.getCount();
                    }
                    return cursor;
                }

                @Override
                protected void onPostExecute(Cursor cursor) {
                    if (isDestroyed()) {
                        // No adapter took the cursor, so it is closed here to release it.
                        if (cursor != null) cursor.close();
                    } else {
                        adapter.changeCursor(cursor);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
