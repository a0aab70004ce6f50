/*
 * A CursorLoader queries the app content provider. EventAdapter rebuilds an Event from each row
 * and binds its name, dates and state. refresh() asks UserEventFetchHelper for the directory, then
 * restarts the loader so the query runs again. A tap rebuilds the Event at that cursor position.
 * onEventChosen then either launches the event guide through Navigator or hands the event to one
 * EventDownloadHelper. That helper is found in, or added to, the activity's fragment manager under
 * a fixed tag. Removal runs on a background thread once the user confirms it.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.eventdirectory.event.helper.UserEventFetchHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.util.CCLogger;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The event directory: the events the hub offers, as stored in the app database and served by
 * AppContentProvider (name and dates, downloaded or not). Pull to refresh fetches the directory
 * from the hub again (also done each time the screen resumes). Tapping a downloaded event enters
 * it; tapping another downloads it through the activity's EventDownloadHelper. A long press on a
 * downloaded event offers to remove it from the device.
 */
public class EventDirectoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = EventDirectoryFragment.class.getSimpleName();
    /**
     * Tag of the download helper in the activity's fragment manager. Looking it up first lets
     * every tap reach the same helper instead of adding a second one.
     */
    private static final String DOWNLOAD_HELPER_TAG = "download_manager";
    /**
     * initLoader and restartLoader must pass the same id to address the same loader.
     */
    private static final int LOADER_ID = 7301;

    private SwipeRefreshLayout refreshLayout;
    private EventAdapter adapter;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_directory, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.event_directory_refresh);
        ListView list = (ListView) view.findViewById(R.id.event_directory_list);
        emptyView = (TextView) view.findViewById(R.id.event_directory_empty);

        // The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
        adapter = new EventAdapter(getActivity());
        list.setAdapter(adapter);
        list.setEmptyView(emptyView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onEventChosen(eventAt(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // eventAt gives null when there is no cursor or the position is out of range.
                // Returning false then leaves the long press unhandled.
                Event event = eventAt(position);
                if (event != null && event.isDownloaded()) {
                    confirmRemove(event);
                    return true;
                }
                return false;
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because onCreateLoader passes getActivity() to the CursorLoader, and the
        // activity is set by now.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen fetches the directory again and shows the refresh spinner.
        refresh();
    }

    /** Fetches the directory from the hub; the list follows the stored events by itself. */
    public void refresh() {
        // refresh() can be called before onCreateView has set refreshLayout.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        new UserEventFetchHelper().fetchEventDirectory(new UserEventFetchHelper.DirectoryCallback() {
            @Override
            public void directoryFetched(boolean success, String errorMessage) {
                // The fetch can finish after the fragment is detached; getActivity() and
                // getLoaderManager() would then be unusable, so nothing is done.
                if (!isAdded()) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                if (!success) {
                    CCLogger.warn(TAG, "refresh", "directory refresh failed: " + errorMessage);
                    Toast.makeText(getActivity(), R.string.event_directory_refresh_failed, Toast.LENGTH_SHORT).show();
                }
                // The loader is restarted after success and failure alike, so the list always
                // shows what is stored, even after a failed fetch.
                getLoaderManager().restartLoader(LOADER_ID, null, EventDirectoryFragment.this);
            }
        });
    }

    private Event eventAt(int position) {
        // The ListView position equals the cursor row because the list has no header views.
        Cursor cursor = adapter.getCursor();
        if (cursor == null || !cursor.moveToPosition(position)) {
            return null;
        }
        return SyncObject.fromCursor(Event.class, cursor);
    }

    /** A downloaded event is entered; any other event is downloaded first. */
    void onEventChosen(Event event) {
        if (event == null || getActivity() == null) {
            return;
        }
        // The boolean from Event.setIsDownloadedForEvent picks the branch. If launchEventGuide
        // returns null, nothing starts.
        if (Event.setIsDownloadedForEvent(event.getOid())) {
            Intent intent = Navigator.getInstance().launchEventGuide(getActivity(), event.getOid());
            if (intent != null) {
                startActivity(intent);
            }
        } else {
            getDownloadHelper().downloadEvent(event);
        }
    }

    private EventDownloadHelper getDownloadHelper() {
        // getActivity() is non-null here because onEventChosen returned early otherwise.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        EventDownloadHelper helper = (EventDownloadHelper) fm.findFragmentByTag(DOWNLOAD_HELPER_TAG);
        if (helper == null) {
            helper = new EventDownloadHelper();
            // commitNow adds the helper at once, so a second quick tap finds it by tag.
            // downloadEvent's "already running" check then applies to both taps.
            fm.beginTransaction().add(helper, DOWNLOAD_HELPER_TAG).commitNow();
        }
        return helper;
    }

    private void confirmRemove(final Event event) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.event_directory_remove_title)
                .setMessage(getString(R.string.event_directory_remove_message, event.getName()))
                .setPositiveButton(R.string.event_directory_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal does file and database work, so it runs off the main thread.
                        // THREAD_POOL_EXECUTOR lets it run without waiting behind tasks on the
                        // serial executor.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                EventDownloadHelper.removeEvent(event);
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ---------------------------------------------------------------- loader

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Preview events are listed only for users who may preview events.
        String selection = User.getInstance().canPreviewEvents() ? null : "(preview IS NULL OR preview = 0)";
        // CursorAdapter needs an "_id" column: the row's pk.
        return new CursorLoader(getActivity(), AppContentProvider.getEventsUri(), new String[]{"pk AS _id", "*"},
                selection, null, "start_date, name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With a loader, swapCursor is used because the loader owns and closes its cursors, not
        // the adapter.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor the loader is about to close, so the adapter no longer reads it.
        adapter.swapCursor(null);
    }

    /** One row per event: name, dates in the event's time zone and its state. */
    static class EventAdapter extends CursorAdapter {

        EventAdapter(Context context) {
            // Flags 0 mean no auto-requery and no content observer; fresh data arrives only
            // through the loader.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.list_item_event_directory, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Each row is read into a full Event the same way eventAt reads tapped rows.
            Event event = SyncObject.fromCursor(Event.class, cursor);
            ((TextView) view.findViewById(R.id.event_directory_name)).setText(event.getName());
            ((TextView) view.findViewById(R.id.event_directory_dates)).setText(formatDates(event));
            String status = context.getString(event.isDownloaded()
                    ? R.string.event_directory_downloaded : R.string.event_directory_not_downloaded);
            if (event.isPreview()) {
                // Preview events show the preview label, then " · ", then the download state.
                status = context.getString(R.string.event_directory_preview) + " · " + status;
            }
            ((TextView) view.findViewById(R.id.event_directory_status)).setText(status);
        }

        /**
         * With no start date, the result is "". With no end date, only the start shows. When both
         * format to the same text, such as 9:00 and 17:00 on one day, a single date shows.
         * Otherwise the result is "start – end".
         */
        static String formatDates(Event event) {
            Date start = event.getStartDate();
            Date end = event.getEndDate();
            if (start == null) {
                return "";
            }
            // Medium date style in the device locale. Comparing the formatted strings makes the
            // same-day test use the event's time zone.
            DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
            // Without a time zone, the device's default zone formats the dates.
            if (event.getTimeZone() != null) {
                format.setTimeZone(TimeZone.getTimeZone(event.getTimeZone()));
            }
            String startText = format.format(start);
            if (end == null) {
                return startText;
            }
            String endText = format.format(end);
            return startText.equals(endText) ? startText : startText + " – " + endText;
        }
    }
}
