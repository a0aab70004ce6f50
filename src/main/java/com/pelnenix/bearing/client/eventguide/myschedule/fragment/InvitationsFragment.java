/*
 * Lists the user's invitations from an InvitationsModel loaded through a ModelLoader, and opens an
 * invitation's schedule item URL when it is tapped. Loader 105 is initialized or restarted
 * whenever the view is created. It is restarted again on each local "com.pelnenix.userUpdated"
 * broadcast received between onStart and onStop. Results go into the InvitationsAdapter built in
 * setupDataSource. When the "from_schedule" argument is true, onStart leaves the title and
 * page-view metrics alone, and opening an item forces an activity launch.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.InvitationsAdapter;
import com.pelnenix.bearing.client.eventguide.myschedule.model.Invitation;
import com.pelnenix.bearing.client.eventguide.myschedule.model.InvitationsModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

/**
 * Displays the fragment container to display invitations.
 */
public class InvitationsFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<CursorModel<?>> {

    /** Invitations not stored in the database, added to the schedule tab badge; none at present. */
    public static int number_items;

    /**
     * Receives each loaded model in onLoadFinished and is emptied in onLoaderReset.
     */
    private InvitationsAdapter adapter;
    /**
     * Built lazily on the first onStart and then kept, so every later start registers the same
     * instance that onStop unregisters.
     */
    private BroadcastReceiver receiver;

    /**
     * Read once from the "from_schedule" argument; stays false when the fragment has no arguments.
     */
    private boolean fromNewSchedule;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            fromNewSchedule = arguments.getBoolean("from_schedule", false);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If the loader already exists, for example when the view is recreated, restarting it
        // forces a fresh query instead of returning the earlier result; the loader is initialized
        // only when it does not exist yet.
        if (restartLoader() == false) {
            getLoaderManager().initLoader(105, null, this);
        }
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        //Track this with analytics if this is the first time we have loaded from onViewStateRestored.
        if (savedInstanceState == null) {
            TrackedParameterMap trackedParams = new TrackedParameterMap();
            trackedParams.put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString());
            AnalyticsEngine.pageViewed(
                    TrackedActionType.EVENT_PAGE_VIEWED,
                    TrackedParameterType.VIEW_TYPE_LIST,
                    "activities",
                    getArguments(),
                    trackedParams
            );
        }
    }

    @Override
    protected void setupDataSource(final Bundle arguments) {
        adapter = new InvitationsAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        registerBroadcastReceiver();

        // With fromNewSchedule true, both the title reset and the page-view log are skipped.
        if (!fromNewSchedule) {
            resetTitleBar();
            logPageViewedMetrics();
        }
    }

    @Override
    public void onStop() {
        unregisterBroadcastReceiver();
        super.onStop();
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_invitations_layout;
    }

    @Override
    public Loader<CursorModel<?>> onCreateLoader(final int id, final Bundle args) {
        InvitationsModel model = new InvitationsModel();
        return new ModelLoader(getActivity(), model);
    }

    @Override
    public void onLoadFinished(final Loader<CursorModel<?>> loader, final CursorModel<?> model) {
        // The empty-view text is set only here, after a load completes, so it does not show while
        // the first load is still running.
        adapter.setModel(model);
        setNoDataMessage();
    }

    @Override
    public void onLoaderReset(final Loader<CursorModel<?>> loader) {
        // Drops the model so the adapter no longer refers to the reset loader's data.
        adapter.setModel(null);
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        Object listItem = l.getItemAtPosition(position);
        // Rows that are not Invitation instances are ignored.
        if (listItem instanceof Invitation) {
            Invitation invitation = (Invitation) listItem;

            final String url = invitation.getScheduleItemNxUrl();

            // The embedded case passes -1 and a force_activity_launch extra to the Navigator;
            // otherwise the two-argument openUrl is used.
            if (fromNewSchedule) {
                Bundle extras = new Bundle();
                extras.putBoolean("force_activity_launch", true);
                Navigator.getInstance().openUrl(url, getActivity(), -1, extras);
            } else {
                Navigator.getInstance().openUrl(url, getActivity());
            }
        }
    }

    /**
     * Log page view metrics.
     */
    private void logPageViewedMetrics() {
        if (getActivity() != null && getActivity().getTitle() != null) {
            // In onStart this runs after resetTitleBar, so a title of "My Schedule" is logged as
            // "My Schedule > Invitations"; with no activity or title, the existing metric values
            // are sent unchanged.
            this.getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString() + " > Invitations");
        }

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), getMetricsStringValues());
    }

    /**
     * Resets the title bar to indicate that we are on the "My Schedule" page.
     */
    private void resetTitleBar() {
        String title = getString(com.pelnenix.bearing.R.string.cc_my_schedule);
        getActivity().setTitle(title);
    }

    /**
     * Only sets the empty message when we're done loading
     */
    private void setNoDataMessage() {
        // Signed-out users see the not-logged-in text, while signed-in users with no rows see the
        // no-appointments text.
        if (!AuthenticationHelper.isAuthenticated()) {
            setNoDataMessage(android.R.id.empty, getResources().getString(com.pelnenix.bearing.R.string.empty_not_logged_in));
        } else {
            setNoDataMessage(android.R.id.empty, getResources().getString(com.pelnenix.bearing.R.string.empty_no_appointments));
        }
    }

    /**
     * Attempts to restart this fragment's Loader, if it is already initialized. Returns true if
     * successfully restarted, false otherwise.
     */
    private boolean restartLoader() {
        boolean result = false;
        // Uses the same id, 105, as initLoader in onViewCreated; a null result means the loader
        // was never created, so nothing is restarted.
        Loader<?> loader = getLoaderManager().getLoader(105);
        if (loader != null) {
            getLoaderManager().restartLoader(105, null, this);
            result = true;
        }
        return result;
    }

    /**
     * Register a listener that will listen for a user update which will in theory possibly update
     * the event that we are displaying the invitations for.
     */
    private void registerBroadcastReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // This only restarts the loader, so a broadcast that arrives before the loader
                    // exists has no effect.
                    restartLoader();
                }
            };
        }
        // Any local "com.pelnenix.userUpdated" broadcast reloads the invitations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.pelnenix.userUpdated"));
    }

    /**
     * Unregisters the above listener.
     */
    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }
}
