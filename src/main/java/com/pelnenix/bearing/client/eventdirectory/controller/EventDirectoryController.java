/*
 * Runs the drawer-based home screen that lists events, and routes the user into the right place on
 * launch. onCreate hands any "nxUrl" extra to Navigator, reuses or adds a headless
 * EventDownloadHelper fragment, and starts the background services. When StartupService still has
 * work to do, onStart shows a progress dialog and waits for its local broadcasts. Otherwise it
 * calls onAppStartupTaskFinished directly. That method shows the directory fragment, checks push
 * support, sets the title, fills the account drawer and starts a one-minute user refresh loop. The
 * activity itself is the Runnable for that loop, and onStop cancels it along with the receiver and
 * HTTP requests.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationController;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.leadscanning.ScansUploadingService;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.notifications.push.PushNotificationService;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.bearing.widget.KeyboardHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.LoadableImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONObject;

/**
 * Implements Runnable so that this activity is the single repeating user-refresh task posted on
 * userUpdateHandler. NxUrlDefined is satisfied by getNxUrl.
 */
public class EventDirectoryController extends BaseDrawerActivity implements Navigator.NxUrlDefined, ManagedPermissionActivity, Runnable {

    /**
     * Gates all verbose and diagnostic logging in this class.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DIRECTORY;

    /**
     * Assigned only on the normal onCreate path, so it stays null when a launcher start finishes
     * early.
     */
    private PermissionManager permissionManager;
    /**
     * Headless fragment found under the "download_manager" tag, so a recreated activity reuses the
     * instance the FragmentManager restored.
     */
    private EventDownloadHelper downloadManager;

    final String TAG = EventDirectoryController.class.getSimpleName();

    /**
     * Created lazily on the first onAppStartupTaskFinished and then kept for this activity
     * instance.
     */
    private PushCheckerDialog checker;
    /**
     * Set only by registerLocalBroadcastListener, which runs only when the startup task is needed.
     */
    BroadcastReceiver receiver;

    /**
     * Created during activity construction, so the posts from updateUserInfo and run execute on
     * the thread that built the activity.
     */
    private Handler userUpdateHandler = new Handler();

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_event_directory;
    }

    @Override
    protected void onDrawerOpen() {

        String metricTitle = "account_menu";
        TrackedParameterMap paramMap = new TrackedParameterMap();
        paramMap.put(TrackedParameterType.VIEW_TITLE, metricTitle);
    }

    @Override
    protected void onDrawerClose() {
        // Hides any soft keyboard left open from a field when the drawer closes.
        KeyboardHelper.dismissKeyboard(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to false when absent. onAppStartupTaskFinished reads the stored flag
        // later to turn push notifications off.
        PreferencesHelper.setIsScreenshotMode(getIntent().getBooleanExtra("screenshot_mode", false));

        // A launcher start that is not the task root finishes right away
        boolean isStartedFromLauncherAfterFinishingMainActivity = !isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN);
        // A launcher start that is not the task root means the task already has an activity
        // underneath, so finishing returns the user to it instead of stacking a second directory.
        if (isStartedFromLauncherAfterFinishingMainActivity) {
            finish();
        } else { // else - the normal flow
            final Bundle extras = getIntent().getExtras();
            if (DEBUG) {
                CCLogger.log(TAG, "onCreate", String.format("intent = %s, intent extras = %s", getIntent(), (extras != null) ? extras.keySet() : "NULL"));
            }

            // The Navigator call runs only when the intent carries extras. A failure is logged and
            // swallowed so that the rest of onCreate still runs.
            if (extras != null) {
                String nxUrl = extras.getString("nxUrl");
                final Bundle extrasAfter = extras.getBundle("com.pelnenix.extraData");
                try {
                    // The nested "com.pelnenix.extraData" bundle is passed along with the URL, and
                    // -1 is passed as the third argument.
                    Navigator.getInstance().openUrl(nxUrl, this, -1, extrasAfter);
                }
                catch (Exception e) {
                    CCLogger.error(TAG, "onCreate", String.format("Error opening nx url = %s. savedInstanceState = %s, Error message = %s", nxUrl, savedInstanceState, e.getLocalizedMessage()), e);
                }
            }

            permissionManager = new PermissionManager(this);
            // The drawer's sign-in/out row, whose label displayUserInfo keeps in step with the
            // authentication state.
            findViewById(R.id.account_sign_in_out).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    signInOrOut();
                }
            });

            // On first creation the helper fragment is added under the tag. After a configuration
            // change the restored instance is looked up instead, which avoids two helpers.
            if (getSupportFragmentManager().findFragmentByTag("download_manager") == null) {
                permissionManager = new PermissionManager(this);
                downloadManager = new EventDownloadHelper();

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(downloadManager, "download_manager");
                ft.commit();
            }
            else {

                downloadManager = (EventDownloadHelper) getSupportFragmentManager().findFragmentByTag("download_manager");
            }

            // These services are started on every non-finishing onCreate, with analytics and push
            // first, then beacon monitoring and scan uploading.
            startService(new Intent(this, AnalyticsEngine.class));
            // Push messages, token refreshes and taps on shown messages reach the app through it.
            startService(new Intent(this, PushNotificationService.class));
            // The string passed here is the reason recorded for starting the service.
            BeaconMonitoringService.startService(this, "event-directory-opened");
            ScansUploadingService.startService(this, "event-directory-opened");

            // When no startup work is pending, the directory appears immediately. Otherwise it
            // waits for onAppStartupTaskFinished. The tag check keeps a restored
            // EventDirectoryFragment instead of replacing it.
            if (!StartupService.startupTaskNeeded()) {
                Fragment frag = getSupportFragmentManager().findFragmentByTag("centerFragment");
                if (frag == null || !(frag instanceof EventDirectoryFragment)) {
                    exchangeFragmentByTag(new EventDirectoryFragment(), "centerFragment", R.id.container);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to the PermissionManager created in onCreate, so requests started
        // through getPermissionManager get their answers.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The dialog is shown and the receiver registered before the service starts, so the
        // service's first broadcasts have somewhere to land. Without pending work, the finish
        // handler runs on every onStart, which refreshes the title, user info and launch URI
        // handling.
        if (StartupService.startupTaskNeeded()) {
            showProgressDialog();
            registerLocalBroadcastListener();
            startService(new Intent(this, StartupService.class));
        }
        else {
            onAppStartupTaskFinished();
        }

        // Resets the pending notification counter each time the directory becomes visible.
        PendingNotificationsCount.getInstance().clear();
        // check if the app is launched from confirmation link in email
        Intent intent = getIntent();
        // A confirmation link is handed to AuthenticationController with the same URI data, and
        // this activity closes. This check runs after the startup branch above, which may already
        // have run onAppStartupTaskFinished.
        if (intent != null && isRedirectedFromEmailConfirmation()) {
            Intent authIntent = new Intent();
            authIntent.setClass(this, AuthenticationController.class);
            authIntent.setData(intent.getData());
            startActivity(authIntent);
            finish();
        }
    }

    /**
     * Checks if the app is opened after the redirect from email confirmation link
     * @return true if redirected
     */
    private boolean isRedirectedFromEmailConfirmation() {
        // True only when the "login_update" feature is enabled and the URI has non-empty
        // confirmation_token and event_oid. For example, "?confirmation_token=abc&event_oid=42"
        // gives true, while a URI missing event_oid gives false.
        return ApplicationSettings.isFeatureEnabled("login_update")
                && (getIntent().getData() != null && !TextUtils.isEmpty(getIntent().getData().getQueryParameter("confirmation_token"))
                && !TextUtils.isEmpty(getIntent().getData().getQueryParameter("event_oid")));
    }

    /**
     * Removing before posting collapses repeated calls into one pending run, so the refresh chain
     * never doubles.
     */
    private void updateUserInfo() {
        userUpdateHandler.removeCallbacks(this);
        userUpdateHandler.post(this);
    }

    @Override
    public void run() {
        if (DEBUG) {
            CCLogger.log(TAG, "updateUserInfo", "Runnable.run");
        }
        // Clears any delayed post first, then re-posts at the end, so exactly one refresh is
        // pending at a time. With no network the sync is skipped but the 60-second reschedule
        // still happens.
        userUpdateHandler.removeCallbacks(this);
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            // The user sync runs off the main thread, and onPostExecute applies the result back on
            // the main thread through handleUserUpdate.
            AsyncTask<Void, Void, Void> task = new NamedAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doNamedInBackground(Void... voids) {
                    User.getInstance().updateSynchronously();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    handleUserUpdate();
                }
            };
            task.execute();
        }
        // refresh the user info again in a minute
        userUpdateHandler.postDelayed(this, 60000L);
    }

    /**
     * Redraws the drawer from the refreshed user. For a signed-in non-admin user it also removes
     * dissociated preview events, and only when their count is above zero.
     */
    private void handleUserUpdate() {
        displayUserInfo();
        if (AuthenticationHelper.isAuthenticated()) {
            boolean isAdmin = User.getInstance().isAdminAtAppLevel();
            if (DEBUG) {
                CCLogger.log(TAG, "handleUserUpdateInEventDirectory", String.format("isAdmin = %s", isAdmin));
            }
            if (!isAdmin) {
                // delete dissociated preview events for non-admin users.
                int count = User.getInstance().getDissociatedPreviewEventsCount();
                if (count > 0) {
                    User.getInstance().deleteDissociatedPreviewEvents();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any selected event, so the directory never holds one while it is in the
        // foreground.
        Event.setSelectedEvent((JSONObject) null);
    }

    @Override
    protected void onPause() {
        if (DEBUG) {
            CCLogger.log(TAG, "onPause called");
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (DEBUG) {
            CCLogger.log(TAG, "onStop called");
        }
        super.onStop();
        // The receiver, the refresh loop and this context's HTTP requests all stop here. onStart
        // re-registers only if startup is still pending, and the refresh loop restarts through
        // onAppStartupTaskFinished.
        unregisterLocalBroadcastListener();
        userUpdateHandler.removeCallbacks(this);
        CompassHttpClient.cancelAllRequestsInContext(this);
    }

    private void registerLocalBroadcastListener() {

        // STARTED shows the dialog and FINISHED runs the finish handler. For PROGRESS a "message"
        // extra takes precedence, and otherwise "progress" is used unless it is the -1 default
        // meaning absent.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String broadcastAction = intent.getAction();

                if ("com.pelnenix.SPLASH_TASK_STARTED".equals(broadcastAction)) {
                    showProgressDialog();
                    if (DEBUG) {
                        CCLogger.verbose(TAG, "onReceive: ", "startup task has started");
                    }
                }
                else if ("com.pelnenix.SPLASH_TASK_PROGRESS".equals(broadcastAction)) {
                    String message = intent.getStringExtra("message");
                    if (message != null) {
                        setDialogMessage(message);
                        if (DEBUG) {
                            CCLogger.verbose(TAG, "onReceive: ", "startup task in progress: " + message);
                        }
                    }
                    else {
                        int progress = intent.getIntExtra("progress", -1);
                        if (progress != -1) {
                            setBarProgress(progress);
                            if (DEBUG) {
                                CCLogger.verbose(TAG, "onReceive: ", "startup task in progress: " + progress);
                            }
                        }
                    }
                }
                else if ("com.pelnenix.SPLASH_TASK_FINISHED".equals(broadcastAction)) {
                    onAppStartupTaskFinished();
                    if (DEBUG) {
                        CCLogger.verbose(TAG, "onReceive: ", "startup task has finished");
                    }
                }
            }
        };

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.SPLASH_TASK_STARTED");
        filter.addAction("com.pelnenix.SPLASH_TASK_PROGRESS");
        filter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");

        // Uses the application context's LocalBroadcastManager, the same instance
        // unregisterLocalBroadcastListener asks for.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (manager != null) {
            manager.registerReceiver(receiver, filter);
        }
    }

    @Override
    public Uri getNxUrl() {
        // The URI Navigator associates with this screen is the events content URI.
        return AppContentProvider.getEventsUri();
    }

    private void unregisterLocalBroadcastListener() {

        // Nothing to unregister when onStart never took the startup branch.
        if (receiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            manager.unregisterReceiver(receiver);
        }
    }

    private void onAppStartupTaskFinished() {

        // The theme is updated and the progress dialog dismissed before the fragment check, so the
        // directory appears without the blocking dialog.
        updateTheme();
        dismissProgressDialog();

        Fragment frag = getSupportFragmentManager().findFragmentByTag("centerFragment");
        if (frag == null || !(frag instanceof EventDirectoryFragment)) {
            exchangeFragmentByTag(new EventDirectoryFragment(), "centerFragment", R.id.container);
        }

        // show push notification popup here
        if (checker == null) {
            checker = new PushCheckerDialog(this);
        }

        // Screenshot mode turns push notifications off.
        if (PreferencesHelper.getIsScreenshotMode()) {
            NotificationSyncHelper.enablePushNotifications(false);
        }

        // Without Play Services push is turned off and the checker is not run. With them,
        // checker.checkForPush runs.
        if (checkPlayServices()) {
            checker.checkForPush();
        }
        else {
            NotificationSyncHelper.enablePushNotifications(false);
        }

        // set event directory header to the custom name or default name
        String customHeader = AppSetting.settingValueForName("appDisplayName");
        // A null appDisplayName setting falls back to the default directory title string.
        if (customHeader != null) {
            setTitle(customHeader);
        }
        else {

            setTitle(getString(com.pelnenix.bearing.R.string.cc_event_directory));
        }

        // The cached user is shown at once, then updateUserInfo starts the background sync and the
        // minute-by-minute loop.
        displayUserInfo();
        updateUserInfo();

        // A launch URI with event_oid goes straight to that event's guide, unless it is an email
        // confirmation link, which onStart hands to sign-in. If launchEventGuide returns null, the
        // directory stays open.
        Uri data = getIntent().getData();
        if (data != null && !isRedirectedFromEmailConfirmation()) {
            // Reads event_oid from the launch URI and passes it, possibly null, to Navigator.
            String eventOidToOpen = Uri.parse(data.toString()).getQueryParameter("event_oid");
            Intent intent = Navigator.getInstance().launchEventGuide(this, eventOidToOpen);
            if (intent != null) {
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * The account drawer: the signed-in user (name and photo) above a sign in or sign out row.
     */
    private void displayUserInfo() {
        // When signed out, the user block is hidden and the name is cleared. The photo is loaded
        // only when signed in and the user has an icon, and the row reads sign in or sign out to
        // match.
        boolean signedIn = AuthenticationHelper.isAuthenticated();
        findViewById(R.id.cc_event_extras_user_info_container).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.cc_user_name)).setText(signedIn ? User.getInstance().displayName() : null);
        ILoadable photo = signedIn ? User.getInstance().getUserIcon() : null;
        if (photo != null) {
            LoadableImageView icon = (LoadableImageView) findViewById(R.id.cc_user_icon_async);
            icon.setBitmapHandler(new BitmapHandlerFactory(this).getBitmapHandler());
            icon.setLoadable(photo);
        }
        ((TextView) findViewById(R.id.account_sign_in_out)).setText(signedIn ? com.pelnenix.bearing.R.string.cc_sign_out : com.pelnenix.bearing.R.string.cc_sign_in);
    }

    /**
     * The drawer's row, as the guide's menu does it: sign in (when the network is there), or sign
     * out and show the drawer signed out.
     */
    private void signInOrOut() {
        // The drawer closes before any action. Offline sign-in shows a connectivity dialog instead
        // of the login page, and sign-out redraws the drawer once cleanup finishes.
        closeDrawer();
        if (AuthenticationHelper.isAuthenticated()) {
            AuthenticationHelper.logOut(this, new CleanupLogoutTaskDelegate() {
                @Override
                public void cleanupFinished() {
                    displayUserInfo();
                }
            });
        } else if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            AuthenticationHelper.redirectToLoginPage(this);
        } else {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(this);
        }
    }

    /**
     * Holds message and percentage in fields so that values set before onCreateDialog are applied
     * when the dialog is built. The dialog cannot be cancelled, and the initial message is the
     * "initializing" string.
     */
    public static class ProgressDialogFragment extends DialogFragment { // Must be public, static
        private ProgressDialog dialog;
        private int percentage = 0;
        private String message = ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.cc_dialog_initializing);

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(message);
            dialog.setProgress(percentage);
            dialog.setCancelable(false);
            return dialog;
        }

        /**
         * Always stores the message. It also updates the live dialog only once onCreateDialog has
         * built it.
         */
        public void setMessage(String message) {
            this.message = message;
            if (dialog != null) {
                dialog.setMessage(this.message);
            }
        }

        /**
         * Same pattern as setMessage: stores the value and applies it only when the dialog exists.
         */
        public void setProgress(int percentage) {
            this.percentage = percentage;
            if (dialog != null) {
                dialog.setProgress(this.percentage);
            }
        }
    }

    /**
     * Clamps to the range 0 to 100, so 150 becomes 100 and -5 becomes 0. It does nothing when no
     * dialog is registered under "progressDialogTag".
     */
    public void setBarProgress(int progressPercent) {

        if (progressPercent > 100) {
            progressPercent = 100;
        }

        if (progressPercent < 0) {
            progressPercent = 0;
        }

        final Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
        if (prev != null) {
            final EventDirectoryController.ProgressDialogFragment dialog = (EventDirectoryController.ProgressDialogFragment) prev;
            dialog.setProgress(progressPercent);
        }
    }

    /**
     * Shows only when the FragmentManager is alive and no dialog has the tag yet, so repeated
     * STARTED broadcasts and onStart calls never stack dialogs.
     */
    private void showProgressDialog() {

        EventDirectoryController.ProgressDialogFragment dialog = new EventDirectoryController.ProgressDialogFragment();
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null && !fm.isDestroyed() && fm.findFragmentByTag("progressDialogTag") == null) {
            dialog.show(fm, "progressDialogTag");
        }
    }

    private void dismissProgressDialog() {

        // Looks the dialog up by tag and does nothing when it is absent, for example when startup
        // was never needed.
        Fragment progressDialog = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
        if (progressDialog != null) {
            final DialogFragment dialog = (DialogFragment) progressDialog;
            // force dialog to dismiss even if onSaveInstanceState is called at an inconvenient times
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Posts to the UI thread, so the fragment lookup and dialog update happen there whatever
     * thread calls it.
     */
    public void setDialogMessage(final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
                if (prev != null) {
                    final EventDirectoryController.ProgressDialogFragment dialog = (EventDirectoryController.ProgressDialogFragment) prev;
                    dialog.setMessage(message);
                }
            }
        });
    }

    /**
     * Returns false for any result other than SUCCESS. A user-resolvable error also shows Play
     * Services' own error dialog with request code 9000, and other errors are only logged.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
                CCLogger.log(TAG, "Google API is not available. Result code: " + resultCode);
            }
            else {

                CCLogger.log(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Replacing the stored intent means later getIntent calls, such as the email-confirmation
        // check and launch URI handling, see the newest launch data.
        setIntent(intent);
    }

    @Override
    protected DBContext.DBContextType getDBContextType() {
        // This screen uses the APP database context.
        return DBContext.DBContextType.APP;
    }

    @Override
    protected boolean isBadgeable() {
        // This activity opts out of badge handling.
        return false;
    }
}
