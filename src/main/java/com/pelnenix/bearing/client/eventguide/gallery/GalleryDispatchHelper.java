/*
 * A fragment that only routes to the real gallery screen. When started, it reads the galleryMode
 * argument and replaces itself with a grid or detail fragment, passing its own arguments along
 * unchanged. The trace field and the state-monitor calls in onStart and onStop let the tracing
 * agent follow this fragment like an activity.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.util.ErrorTracker;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class GalleryDispatchHelper extends Fragment implements TraceFieldInterface {

    public static final GalleryMode DEFAULT_MODE = GalleryMode.DETAIL;

    public Trace _nr_trace;

    public void _nr_setTrace(Trace trace) {
        this._nr_trace = trace;
    }

    @Override
    public void onStart() {
        ApplicationStateMonitor.getInstance().activityStarted();
        super.onStart();

        Bundle args = getArguments();
        // If fromString yields null for a missing or unknown string, navigateWithoutBackstack
        // falls back to DEFAULT_MODE.
        GalleryMode mode = GalleryMode.fromString(args.getString("galleryMode"));

        navigateWithoutBackstack(getFragmentManager(), args, mode);
    }

    protected static void navigateWithoutBackstack(FragmentManager fm, Bundle args, GalleryMode mode) {
        //Pop off the previous transaction so the desired mode replaces it
        fm.popBackStack();

        if (mode == null) {
            mode = DEFAULT_MODE;
        }

        Fragment targetFragment;
        FragmentTransaction ft = fm.beginTransaction();

        // Only GRID selects the grid; DETAIL and any other mode get the detail fragment.
        if (GalleryMode.GRID == mode) {
            targetFragment = new GalleryGridFragment();
        } else {
            targetFragment = new GalleryDetailFragment();
        }

        targetFragment.setArguments(args);

        ft.replace(R.id.container, targetFragment, "centerFragment");
        // The entry is named with String.valueOf(mode), which is never "null" here because a null
        // mode was replaced by the default above.
        ft.addToBackStack(String.valueOf(mode));
        ft.commit();

        ErrorTracker.leaveBreadcrumb("GalleryDispatchHelper routed to " + mode);
    }

    @Override
    public void onStop() {
        super.onStop(); 
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
