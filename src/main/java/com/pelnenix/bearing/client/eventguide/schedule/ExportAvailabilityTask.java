/*
 * Checks off the main thread whether the active event's my-schedule list has any rows, then shows
 * or hides the fragment's export menu item. The constructor reads the activity and the list uri on
 * the calling thread. doInBackground counts rows through the content resolver, and onPostExecute
 * applies the result to the fragment's menu if the fragment is still held.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.lang.ref.WeakReference;

/**
 * Shows the my-schedule export menu item only when the user's schedule has something to export.
 */
class ExportAvailabilityTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Weak so the running task does not keep a closed fragment in memory.
     */
    private final WeakReference<ScheduleFragment> fragmentRef;
    private final Uri myScheduleUri;
    private final FragmentActivity activity;

    ExportAvailabilityTask(ScheduleFragment fragment) {
        fragmentRef = new WeakReference<ScheduleFragment>(fragment);
        activity = fragment.getActivity();
        myScheduleUri = EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(fragment), "my-schedule").build();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The my-schedule list belongs to the signed-in user.
        if (activity == null || myScheduleUri.getAuthority() == null || User.getInstance().getIdent() == null) {
            // Gives false without querying when there is no activity, the uri has no authority or
            // no user is signed in, which hides the item.
            return false;
        }
        Cursor cursor = activity.getContentResolver().query(myScheduleUri, new String[]{"oid"}, null, null, null);
        try {
            // Only the oid column is requested, since only the row count matters; the cursor is
            // closed on every path.
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean hasItems) {
        ScheduleFragment fragment = fragmentRef.get();
        // The menu may not have been created yet; in that case the result is dropped.
        if (fragment != null && fragment.menu != null) {
            MenuItem export = fragment.menu.findItem(R.id.action_export);
            if (export != null) {
                export.setVisible(hasItems);
            }
        }
    }
}
