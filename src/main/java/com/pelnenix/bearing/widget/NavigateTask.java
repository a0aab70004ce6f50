/*
 * Checks in the background whether a chosen URL may be opened. Then, on the main thread, it either
 * opens the URL through the Navigator or hands the access result to the activity's access handler,
 * and closes the drawer. The activity is held weakly, so a task that outlives it does nothing. A
 * null result or a gone or finishing activity ends the work before anything is shown.
 */
package com.pelnenix.bearing.widget;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigator.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.navigator.NavigationAccessController.AuthenticationAction;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.lang.ref.WeakReference;

/**
 * Opens a URL chosen in the event guide (a launch item or a drawer row). The access check, which
 * reads the database, runs in the background; then the URL is opened, or the access handler shows
 * the dialog for gated content.
 */
class NavigateTask extends AsyncTask<Void, Void, AuthenticationAction> {

    private static final String TAG = NavigateTask.class.getSimpleName();

    /**
     * Weak, so the pending task does not keep a destroyed activity alive.
     */
    private final WeakReference<GuideActivity> activityRef;
    private final String url;
    private final LaunchItem launchItem;
    private final DrawerNavigationHelper.OnNavigationReadyCallback callback;
    /**
     * A System.nanoTime value from the caller, compared with the time at the end for the debug
     * timing log.
     */
    private final long navigationStart;

    NavigateTask(GuideActivity activity, String url, LaunchItem launchItem,
                 DrawerNavigationHelper.OnNavigationReadyCallback callback, long navigationStart) {
        this.activityRef = new WeakReference<>(activity);
        this.url = url;
        this.launchItem = launchItem;
        this.callback = callback;
        this.navigationStart = navigationStart;
    }

    @Override
    protected AuthenticationAction doInBackground(Void... params) {
        GuideActivity activity = activityRef.get();
        if (activity == null) {
            // A null result makes onPostExecute return without opening anything.
            return null;
        }
        return new NavigationAccessController().getAuthenticationAction(url, activity, launchItem);
    }

    @Override
    protected void onPostExecute(AuthenticationAction action) {
        GuideActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || action == null) {
            return;
        }
        // These two outcomes open the content directly; every other action goes to the access
        // handler, which decides what to show.
        if (action == AuthenticationAction.PROCEED_TO_CONTENT || action == AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED) {
            Navigator.getInstance().openUrl(url, activity);
        } else {
            AccessHandler accessHandler = activity.getAccessHandler();
            if (accessHandler != null) {
                accessHandler.handleAuthenticationAction(action, url, null);
            }
        }
        // Runs after either branch, so the drawer also closes when a dialog is shown instead of
        // the content.
        if (activity.isDrawerOpen()) {
            activity.closeDrawer();
        }
        if (DebugConstants.DEBUG_SYNC) {
            // Nanoseconds divided by 1,000,000 give milliseconds: a difference of 250,000,000 ns
            // logs 250 ms.
            CCLogger.verbose(TAG, "onPostExecute", "navigation to " + url + " took "
                    + (System.nanoTime() - navigationStart) / 1000000 + " ms, callback = " + callback);
        }
    }
}
