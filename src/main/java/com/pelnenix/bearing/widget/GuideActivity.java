/*
 * Base activity for the event guide screens that ties one active event to the services, receivers
 * and observers the guide needs while it is visible. onCreate resolves the active event first,
 * then creates the access-handler fragment and binds the messaging service, both of which read
 * that event. onStart registers local broadcast receivers and a content observer on the event's
 * URI, and onStop unregisters them, so each visible period gets fresh registrations. Broadcasts
 * and content changes become background work: rebuilding the center list's item map, notifying the
 * banner, restarting the survey service, starting messaging or showing an achievement dialog.
 * Drawer menu actions and clicked views are routed to Navigator or to a NavigateTask on the thread
 * pool.
 */
package com.pelnenix.bearing.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasExpandableFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.INavigable;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.user.ProfilePhotoUploader;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.CCContentObserver;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.widget.AchievementDialogFragment;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.LoadableImageView;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class GuideActivity extends BaseDrawerActivity implements View.OnClickListener, ActiveEventHelper.IActiveEventContext, DrawerNavigationHelper.NavigationDrawerCallbacks, ManagedPermissionActivity, MenuItemSelectionHandler.MenuItemSelectionActions {

    /**
     * Receiver for awarded achievements. It is non-null exactly while registered, which is what
     * stops registerGameBroadcastReceiver from registering a second one when onStart runs again.
     */
    private BroadcastReceiver gameReceiver;

    protected BannerFragment bannerFragment;

    static final String TAG = GuideActivity.class.getSimpleName();
    private final boolean DEBUG = DebugConstants.DEBUG_EVENT_GUIDE;
    protected Event event;

    /**
     * Only created when an active event exists, because the URI it watches comes from that event;
     * onStop unregisters it and sets it to null.
     */
    private CCContentObserver observer;
    private CCContentObserver.ContentObserverWrapper observerWrapper;
    /**
     * The callback itself, also invoked directly from onActivityResult to force a refresh. onStop
     * sets it to null so that initContentObserver, which only builds when this is null, creates
     * and registers a new one on the next onStart.
     */
    ContentObserver contentObserver;

    private AccessHandler accessHandler;
    /**
     * Receiver for the app-wide user, survey and migration actions; a new one is built on every
     * onStart and unregistered in onStop.
     */
    BroadcastReceiver receiver;

    private ProfilePhotoUploader profilePhotoUploader;
    private PermissionManager permissionManager;

    /**
     * Final so the same connection is bound in onCreate, driven by setupPubnub and logOut,
     * suspended in onStop and unbound in onDestroy.
     */
    final MessagingServiceConnection messagingServiceConn = new MessagingServiceConnection();
    /**
     * Result of bindService; onDestroy unbinds only when this is true, since unbinding a
     * connection that was never bound is not allowed.
     */
    private boolean messagingServiceBound;
    BitmapHandlerFactory bitmapHandlerFactory;

    PlayerAction.TriggerName lastTrigger;

    /**
     * The factory is created on the first call and reused afterwards, so the user icon and
     * onDestroy share one handler.
     */
    public BitmapHandler getBitmapHandler() {
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(this);
        }
        return bitmapHandlerFactory.getBitmapHandler();
    }

    protected AccessHandler getAccessHandler() {
        return accessHandler;
    }

    @Override
    protected int specifyContentViewId() {
        return -1;
    }

    /**
     * Hook for subclasses to set up the banner fragment.
     */
    protected void initBannerFragment(Bundle savedInstanceState) {

    }

    /**
     * The order matters: the banner hook runs first, then the active event is resolved before
     * anything that reads getActiveEvent().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBannerFragment(savedInstanceState);
        // Must precede restoreAccessHandlerReference and bindMessagingService, which both put
        // getActiveEvent() into their arguments or intent; called any earlier they would pass a
        // null event.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
        profilePhotoUploader = new ProfilePhotoUploader();
        restoreAccessHandlerReference(savedInstanceState);
        bindMessagingService();

        // A restored activity restarts the survey service from the saved bundle; a fresh one
        // starts it only when a respondent token exists for the selected event.
        if (savedInstanceState != null) {
            SurveyHelper.restartSurveyService(savedInstanceState);
        } else {
            //A new activity is being started rather than restored, so start the SurveyService
            //if there is a respondent access token for the selected event.
            SurveyRespondentAccessToken currentSurveyToken = SurveyRespondentAccessToken.getRespondentAccessTokenForEvent(Event.getSelectedEventOid());
            if (currentSurveyToken != null) {
                SurveyHelper.startSurveyService();
            }
        }

        // Runs InitTask in the background after the synchronous setup above has finished.
        AsyncTaskInstrumentation.execute(new InitTask(this));

    }

    @Override
    protected void onStart() {
        super.onStart();
        // On tablets the user's name and icon are shown in a container of this activity, so they
        // are refreshed every time it becomes visible.
        if (isTablet()) {
            displayUserInfo();
        }

        // These three registrations are undone in onStop, keeping them paired with the visible
        // lifetime.
        profilePhotoUploader.register(this);
        initBroadcastReceiver();
        initContentObserver();

        // Request a new respondent access token for the active event.
        if (getActiveEvent() != null && getActiveEvent().getOid() != null) {
            SurveyRespondentAccessToken.asyncRequestNewRespondentAccessTokenForEvent(getActiveEvent().getOid(), true);
        }

        registerGameBroadcastReceiver();
    }

    /**
     * Unregisters the receiver set up in {@link #registerGameBroadcastReceiver()}.
     */
    private void unregisterGameBroadcastReceiver() {
        // While the game feature is disabled this does nothing, matching
        // registerGameBroadcastReceiver, which never registers in that case.
        if (ApplicationSettings.isFeatureEnabled("game") && gameReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(gameReceiver);
            gameReceiver = null;
        }

    }

    /**
     * This brings up the Achievement Popup when an achievement is awarded, via {@link #processGameAction(Intent)}
     */
    private void registerGameBroadcastReceiver() {
        // The null check makes a repeated onStart harmless; unregisterGameBroadcastReceiver resets
        // the field so the next onStart registers again.
        if (ApplicationSettings.isFeatureEnabled("game") && gameReceiver == null) {
            gameReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    processGameAction(intent);
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelnenix.game.achievementAwarded");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(gameReceiver, filter);
        }
    }

    /**
     * Loads the awarded achievement off the main thread and shows it in a dialog; other actions
     * are ignored.
     */
    protected void processGameAction(Intent intent) {
        String action = intent.getAction();

        if ("com.pelnenix.game.achievementAwarded".equals(action)) {
            // The uid is handed to the task as params[0].
            String achievementUID = intent.getExtras().getString("uid");

            AsyncTask<String, Void, Achievement> showAchievementTask = new CustomAsyncTask<String, Void, Achievement>(this) {
                @Override
                protected Achievement doInBackground(String... params) {
                    // The result stays null unless there is an active event with a non-empty oid
                    // and a current player; a null result shows no dialog.
                    Achievement achievement = null;
                    Event event = GuideActivity.this.getActiveEvent();

                    if (event != null) {
                        String eventOid = event.getOid();
                        if (!TextUtils.isEmpty(eventOid)) {
                            Player currentPlayer = Player.getCurrentPlayer();
                            if (currentPlayer != null) {
                                achievement = Achievement.load(GuideActivity.this.getContentResolver(), eventOid, params[0]);
                            }
                        }
                    }

                    return achievement;
                }

                // Cancelling when the activity detaches makes the isCancelled check in
                // onPostExecute skip the dialog.
                @Override
                protected void onActivityDetached() {
                    cancel(true);
                }

                @Override
                protected void onPostExecute(Achievement achievement) {
                    super.onPostExecute(achievement);
                    try {
                        if (!isCancelled() && achievement != null) {
                            AchievementDialogFragment.show(GuideActivity.this.getSupportFragmentManager(), achievement);
                        }
                        // Sometimes the activity goes away and the fragment transaction isn't able to be completed, this
                        // makes sure it doesn't cause a Fatal Error.
                    } catch (IllegalStateException e) {
                        CCLogger.warn(TAG, "registerGameBroadcastReceiver : onPostExecute", "Activity destroyed - catching AchievementDialogFragment state.  " + e);
                    }
                }
            };

            // Runs on THREAD_POOL_EXECUTOR rather than the default serial executor, so it does not
            // queue behind other AsyncTasks.
            AsyncTaskInstrumentation.executeOnExecutor(showAchievementTask, AsyncTask.THREAD_POOL_EXECUTOR, achievementUID);
        }
    }

    /**
     * Builds the observer once per visible period and registers it on the active event's URI; each
     * change triggers a background refresh of the center list and the banner.
     */
    private void initContentObserver() {
        if (contentObserver == null) {
            // No Handler is passed, so onChange is not posted to a particular thread; its work is
            // moved into an AsyncTask anyway.
            contentObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    AsyncTaskInstrumentation.execute(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            CCLogger.verbose(TAG, "onChange", "");
                            // The item map is rebuilt only when the center fragment is a
                            // NavigableFragment whose recycler, adapter and data all exist; any
                            // missing link skips the rebuild.
                            Fragment centerFragment = getSupportFragmentManager().findFragmentByTag("centerFragment");
                            BetterRecyclerView recycler = centerFragment instanceof NavigableFragment ? ((NavigableFragment) centerFragment).getRecycler() : null;
                            if (recycler != null) {
                                //Recycler may be null if we're on the "Search" Screen.
                                NavigableAdapter adapter = (NavigableAdapter) recycler.getAdapter();
                                if (adapter != null) {
                                    Navigable data = adapter.getData();

                                    if (data != null) {
                                        // The map is built from a copy of the children and then
                                        // set on the data object the adapter already holds.
                                        Map<String, List<NavigableElement>> map = new NavigableElementFactory().createItemMap(data.getChildrenCopy());
                                        data.setItemsMap(map);
                                    }
                                }
                            }

                            // Notify the banner fragment so it can be updated if necessary
                            Fragment fragment = getSupportFragmentManager().findFragmentByTag(ActiveEventHelper.BANNER_FRAGMENT_TAG);
                            if (fragment instanceof IContentObserverReceiver) {
                                IContentObserverReceiver receiver = (IContentObserverReceiver) fragment;
                                receiver.receiveContentChanged();
                            }

                            return null;
                        }
                    });
                }
            };

            // Without an event there is no URI to watch, so contentObserver is created but not
            // registered.
            if (event != null) {
                // Must use wrapper due to Context impl
                observerWrapper = new CCContentObserver.ContentObserverWrapper() {

                    @Override
                    public ContentObserver getContentObserver() {
                        return contentObserver;
                    }

                    @Override
                    public Context getContext() {
                        return GuideActivity.this;
                    }
                };

                observer = new CCContentObserver(observerWrapper);
                // Watches the event's content URI with the flag set to true.
                observer.registerSelf(AppContentProvider.getEventUri(event), true);
            }
        }
    }

    /**
     * Created lazily on first use, so permission results arriving before any request still find a
     * manager.
     */
    @Override
    public PermissionManager getPermissionManager() {
        if (permissionManager == null)
            permissionManager = new PermissionManager(this);
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // All permission results are forwarded to the shared manager, which matches them to their
        // requests.
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        if (DEBUG)
            CCLogger.log(TAG, "onStop");
        super.onStop();

        // The receiver is not cleared here because initBroadcastReceiver replaces it on the next
        // onStart.
        if (receiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            manager.unregisterReceiver(receiver);
        }
        // Cancels outstanding HTTP requests tied to this activity so their results do not arrive
        // while it is stopped.
        CompassHttpClient.cancelAllRequestsInContext(this);

        profilePhotoUploader.unregister(this);
        if (observer != null) {
            observer.unregisterSelf();
            observer = null;
        }
        // Clearing this lets the next onStart build and register a fresh observer.
        contentObserver = null;

        unregisterGameBroadcastReceiver();
        // Messaging is only suspended here; the service stays bound until onDestroy.
        messagingServiceConn.suspendPubnub();
    }

    @Override
    protected void onDestroy() {
        if (DEBUG)
            CCLogger.log(TAG, "onDestroy", String.format("exiting event : %s", Event.getSelectedEventOid()));

        SurveyHelper.stopSurveyService();

        // Release anything from the custom loading schemes. We're no longer running, so
        // everything ought to be released.
        try {
            // getBitmapHandler creates a factory if none exists yet, so a handler is closed here
            // even if no image was ever loaded.
            BitmapHandler bitmapHandler = getBitmapHandler();
            if (bitmapHandler != null) {
                bitmapHandler.close();
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "onDestroy", String.format("failed to close resources. error message = %s", e.getLocalizedMessage()), e);
        }

        // Resources come from the event-context override of getResources; they are closed only if
        // they implement Closeable, and a failure to close is ignored.
        if (getResources() instanceof Closeable) {
            try {
                ((Closeable) getResources()).close();
            } catch (IOException ignored) {
            }
        }

        if (messagingServiceBound)
            unbindService(messagingServiceConn);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The survey state saved here is what restartSurveyService reads back in onCreate.
        SurveyHelper.onSaveInstanceState(outState);
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public Resources getResources() {
        // Every getResources call in this activity, including the badge title in showMyBadge, goes
        // through the event database context.
        return getResources(DBContext.DBContextType.EVENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11 is the request code editProfilePhoto uses, so only a successful photo pick starts the
        // upload and its progress dialog.
        if (11 == requestCode && resultCode == Activity.RESULT_OK) {
            DialogFragment dialog = profilePhotoUploader.uploadPhotoForResult(data, this);
            dialog.show(getSupportFragmentManager(), "progress_indicator");
        }

        // Forward the result to the center fragment.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("centerFragment");
        if (frag != null)
            frag.onActivityResult(requestCode, resultCode, data);

        // Calling onChange directly with a null URI runs the same list and banner refresh as a
        // database change.
        if (contentObserver != null)
            contentObserver.onChange(false, null);
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();

        // Only views tagged with an INavigable navigate; a LaunchItem tag additionally logs the
        // external link and selection metrics first.
        if (tag instanceof INavigable) {
            INavigable navigable = (INavigable) tag;
            String contextUrl = navigable.getUrl();
            LaunchItem launchItem = null;
            if (tag instanceof LaunchItem) {
                launchItem = (LaunchItem) navigable;
                AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, launchItem.getAppUrl(), contextUrl);
                AnalyticsEngine.logEventLaunchItemSelectedMetrics(launchItem);
            }

            navigateToLaunchItem(contextUrl, launchItem);
        }
    }

    @Override
    public void navigateToLaunchItem(String contextUrl, LaunchItem launchItem) {
        navigateToLaunchItem(contextUrl, launchItem, null);
    }

    public void navigateToLaunchItem(String contextUrl, LaunchItem launchItem, final DrawerNavigationHelper.OnNavigationReadyCallback callback) {
        if (DEBUG)
            CCLogger.log(TAG, "navigateToUrl", String.format("opening url = %s, launchItem = %s", contextUrl, launchItem));
        if (contextUrl.startsWith("nx://fullTextSearch") && launchItem != null && !launchItem.isLocked()) {
            //handle the search URL
            Navigator.getInstance().handleSearch(this, null);
        } else {
            // The start time from System.nanoTime is handed to NavigateTask with the URL, item and
            // callback.
            long navigationStart = System.nanoTime();
            if (DebugConstants.DEBUG_SYNC)
                CCLogger.verbose(TAG, "navigateToLaunchItem: ", "navigation started at " + navigationStart);
            NavigateTask task = new NavigateTask(this, contextUrl, launchItem, callback, navigationStart);
            AsyncTaskInstrumentation.executeOnExecutor(task, AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A new receiver is created on each call; onStop unregisters it, so onStart and onStop must
     * stay paired to avoid double delivery.
     */
    private void initBroadcastReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DEBUG)
                    CCLogger.log(TAG, "initBroadcastReceiver", String.format("BroadcastReceiver.onReceive: context = %s, intent = %s", context, intent));

                String action = intent.getAction();
                switch (action) {
                    case "com.pelnenix.didMigrateDb": {
                        // Unpack the maps once the selected event's database has been migrated
                        String oid = intent.getExtras() != null ? intent.getExtras().getString("oid") : null;
                        if (oid != null && oid.equals(Event.getSelectedEventOid())) {
                            MapInflateManager manager = MapInflateManager.getInstance(GuideActivity.this);
                            manager.startMapUnpack();
                        }
                        break;
                    }
                    case "com.pelnenix.eventSurveyUpdated":
                        // The service is restarted only when the allowed surveys actually changed,
                        // so repeated updates with the same set do nothing.
                        if (SurveyHelper.isAllowedSurveysChanged()) {
                            SurveyHelper.stopSurveyService();
                            SurveyHelper.startSurveyService();
                        }
                        break;
                    case "com.pelnenix.userUpdated":
                        // A user change refreshes the shown user info and retries messaging setup,
                        // since login state gates both.
                        displayUserInfo();
                        setupPubnub();
                        break;
                    case "com.pelnenix.userAddedToAttendeeList":
                        if (DebugConstants.DEBUG_MESSAGING)
                            CCLogger.log(TAG, "initBroadcastReceiver", "User added to attendee list.");
                        setupPubnub();
                        break;
                    default:
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.didMigrateDb");
        filter.addAction("com.pelnenix.eventSurveyUpdated");
        filter.addAction("com.pelnenix.eventDataChanged");
        filter.addAction("com.pelnenix.userUpdated");
        filter.addAction("com.pelnenix.userAddedToAttendeeList");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        // When no manager is returned, the receiver is never registered and these broadcasts are
        // missed.
        if (manager != null) {
            manager.registerReceiver(receiver, filter);
        }
    }

    public void displayUserInfo() {
        // Returns early on phones, when a selected event uses the side navigation, or while
        // finishing; for example a tablet with no selected event carries on.
        if (!ApplicationDelegate.isTablet() || (Event.getSelectedEvent() != null && ApplicationSettings.isFeatureEnabled("side_nav")) || isFinishing()) {
            return;
        }

        LinearLayout userInfoContainer = (LinearLayout) findViewById(R.id.cc_event_extras_user_info_container);

        //If not authenticated, hide everything in the user info container. If authenticated, display.
        if (!AuthenticationHelper.isAuthenticated()) {
            if (userInfoContainer != null)
                userInfoContainer.setVisibility(View.GONE);
            return;

        } else if (userInfoContainer != null) {
            userInfoContainer.setVisibility(View.VISIBLE);
        } else {
            return;
        }

        TextView userName = (TextView) findViewById(R.id.cc_user_name);
        LoadableImageView userIcon = (LoadableImageView) findViewById(R.id.cc_user_icon_async);
        // Both views must exist in the layout, otherwise nothing is filled in.
        if (userName == null || userIcon == null)
            return;
        userName.setText(User.getInstance().displayName());
        userName.setVisibility(View.VISIBLE);
        ILoadable resource = User.getInstance().getUserIcon();
        // Without an icon resource the icon view is hidden rather than left showing a previous
        // image.
        if (resource != null) {
            userIcon.setBitmapHandler(getBitmapHandler());
            userIcon.setLoadable(resource);
            userIcon.setVisibility(View.VISIBLE);
        } else {
            userIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Starts messaging only when the event has messaging enabled and the user is authenticated and
     * on the attendee list; the userUpdated and userAddedToAttendeeList broadcasts call this again
     * once those conditions may hold.
     */
    public void setupPubnub() {
        // Without an active event there is no messaging to set up.
        if (event == null || !event.featureEnabled(Event.Feature.MESSAGING)) {
            return;
        }

        if (!AuthenticationHelper.isAuthenticated() || !NavigationAccessController.isUserOnAttendeeList()) {
            if (DebugConstants.DEBUG_MESSAGING)
                CCLogger.warn(TAG, "setupPubnub", "Not starting pubnub - user is not authenticated or is not on the attendee list.");
            return;
        }

        // If the service is not connected yet, starting is deferred by a runnable that runs after
        // the connection is made.
        if (messagingServiceConn.isConnected()) {
            messagingServiceConn.startPubnub();
        } else {
            messagingServiceConn.setDoAfterConnect(new Runnable() {
                @Override
                public void run() {
                    messagingServiceConn.startPubnub();
                }
            });
        }
    }

    /**
     * Check if we have an {@link com.pelnenix.bearing.client.navigator.access.AccessHandler} instance saved.
     * If so, do nothing - but save the Activity's reference to it. If not, create a new one
     * and save it.
     */
    private void restoreAccessHandlerReference(Bundle savedInstanceState) {
        // On restore the fragment manager has already recreated the fragment, so it is looked up
        // by its "access_handler" tag instead of being added again.
        if (savedInstanceState != null) {
            accessHandler = (AccessHandler) getSupportFragmentManager().findFragmentByTag("access_handler");

        } else {
            //Add the AccessHandler
            accessHandler = new AccessHandler();
            Bundle args = new Bundle();
            // The active event goes into the fragment's arguments, which is why the event must be
            // resolved before this runs.
            args.putParcelable("com.pelnenix.activeEvent", getActiveEvent());
            accessHandler.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(accessHandler, "access_handler").commit();
        }
    }

    protected void bindMessagingService() {
        if (DebugConstants.DEBUG_MESSAGING)
            CCLogger.log(TAG, "onStart", "Binding to messaging service.");

        Intent messagingIntent = new Intent(this, MessagingService.class);
        messagingIntent.putExtra("com.pelnenix.activeEvent", getActiveEvent());
        // The bound result is kept so onDestroy unbinds only a successful binding.
        messagingServiceBound = bindService(messagingIntent, messagingServiceConn, Context.BIND_AUTO_CREATE);
        if (!messagingServiceBound) {
            CCLogger.warn(TAG, "onStart", "Unable to bind to messaging service.");
        }
    }

    public void returnToEventDirectory(View view) {
        backToAllEvents();
    }

    @Override
    public void backToAllEvents() {
        Navigator.getInstance().returnToEventDirectory(GuideActivity.this);
    }

    @Override
    public void logOut() {
        final CleanupLogoutTaskDelegate delegate = new CleanupLogoutTaskDelegate() {
            @Override
            public void cleanupFinished() {
                // With no active event nothing happens after cleanup. A preview event returns to
                // the event directory; any other event reopens its guide.
                if (event != null) {
                    //Logging out of an event preview returns to the event directory, otherwise the event guide is reopened.
                    if (event.isPreview()) {
                        returnToEventDirectory(null);
                    } else {
                        openEventGuide(event.getOid());
                    }
                }
            }
        };

        //Shutdown Pubnub
        messagingServiceConn.stopPubnub();

        AuthenticationHelper.logOut(GuideActivity.this, delegate);
    }

    protected void openEventGuide(String eventOid) {
        Event.setSelectedEvent(eventOid);
        //If on phone, close the "side menu"
        if (!ApplicationDelegate.isTablet() && isDrawerOpen()) {
            closeDrawer();
        }

        Navigator.getInstance().openUrl("nx://home", GuideActivity.this);
    }

    @Override
    public void showProfileSettings() {
        Navigator.getInstance().showProfileSettings(this);
    }

    @Override
    public void showAccountSettings() {
        Navigator.getInstance().showAccountSettings(this);
    }

    @Override
    public void showMyBadge() {
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://myBadge");
        builder.appendQueryParameter("listName", getResources().getString(com.pelnenix.bearing.R.string.cc_my_badge));
        DrawerNavigationHelper.open(builder.toString(), this, null);
    }

    @Override
    public void logIn() {
        // Offline shows a connectivity dialog; online but already authenticated does nothing.
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            if (!AuthenticationHelper.isAuthenticated())
                AuthenticationHelper.redirectToLoginPage(this);
        } else {
            showConnectivityError();
        }

    }

    @Override
    public void editProfilePhoto() {
        Intent intent = profilePhotoUploader.promptEditProfilePhoto(this, true, false);
        // Request code 11 is what onActivityResult checks for before uploading the photo.
        startActivityForResult(intent, 11);
    }

    @Override
    public void showDiagnosticTool() {
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://debug");
        DrawerNavigationHelper.open(builder.toString(), this, null);
        // The drawer is closed after the debug screen is opened so the screen is not left behind
        // the menu.
        closeDrawer();
    }

    private void showConnectivityError() {
        SimpleAlertDialogBuilder.showCheckConnectivityDialog(this);
    }

    @Override
    protected void onDrawerOpen() {
        AnalyticsEngine.logEventDrawerOpened();
        if (getSupportFragmentManager() != null) {
            // Every time the drawer opens, the phone drawer fragment hides its diagnostic tool
            // again, if it is an EventExtrasExpandableFragment.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("drawerFragmentPhone");
            if(fragment instanceof EventExtrasExpandableFragment) {
                ((EventExtrasExpandableFragment) fragment).hideDiagnosticTool();
            }
        }
    }
    @Override
    protected void onDrawerClose() {
        KeyboardHelper.dismissKeyboard(this);
    }

    /**
     * Registers a player action when the game feature is enabled for the active event.
     *
     * @param action the {@link com.pelnenix.bearing.game.model.PlayerAction.TriggerName} of the action being registered
     */
    public void registerPlayerAction(PlayerAction.TriggerName action) {
        // Both the app-wide "game" flag and the active event's GAME feature must be on; otherwise
        // the action is dropped.
        if (ApplicationSettings.isFeatureEnabled("game") && (event != null && event.featureEnabled(Event.Feature.GAME))) {
            AsyncTask<Void, Void, Player> asyncTask = new RegisterActionTask(this, action);
            AsyncTaskInstrumentation.executeOnExecutor(asyncTask, AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
