/*
 * Shows the beacon region history in a list. The adapter starts without a cursor, and the history
 * query runs on the thread pool. The cursor is then handed to the adapter back on the main thread,
 * or closed if the activity has been destroyed meanwhile.
 */
package com.pelnenix.bearing.beacons;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Debug list (nx://beacons, nx://beaconHistory) of the beacon region history kept by
 * {@link BeaconMonitoringService}: when each region was entered, left and noticed, newest first.
 */
public class BeaconHistoryActivity extends ListActivity {

    private BeaconHistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(com.pelnenix.bearing.R.string.beacon_history_title);

        adapter = new BeaconHistoryAdapter(this, this, null, 0);
        setListAdapter(adapter);

        new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... params) {
                Cursor cursor = BeaconMonitoringService.queryHistory(BeaconHistoryActivity.this);
                // Counting makes the cursor run its query here on the background thread rather
                // than when the list first draws.
                cursor.getCount();
                return cursor;
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                if (isDestroyed()) {
                    cursor.close();
                } else {
                    adapter.changeCursor(cursor);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        // CursorAdapter.changeCursor closes the previous cursor, so this releases the history
        // cursor.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
