/*
 * Event guide activity that hosts the guide's fragments, opens a pending nx URL carried by launch
 * or notification intents, and answers locked-content checks through a bound LockedContentService.
 * onCreate starts the service and reads the pending URL and extras, onStart binds to the service
 * and may schedule a Bluetooth prompt, and onResume either opens the pending URL or completes the
 * access handler's last action. onStop unbinds and resets the game player, and onDestroy stops the
 * service. isLocked only works while a binding is connected, because it depends on isBound, which
 * the ServiceConnection sets. urlAfter and extrasAfter are shared by onCreate, onNewIntent and
 * handleNextUrl, and they are cleared once opened so a URL is not opened twice.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.beacons.EnableBluetoothDialog;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.dialog.AppLockDialog;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigator.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigator.LockedContentService;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.concurrent.TimeUnit;

public class EventGuideController extends GuideActivity implements DrawerNavigationHelper.NavigationDrawerCallbacks, LockedContentService.LockedContentVerifier, Navigator.NxUrlDefined {

    public static final String TAG = EventGuideController.class.getSimpleName();
    /**
     * Gates the lifecycle and app-lock logging in this class. Push and messaging logging use their
     * own DebugConstants flags.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_GUIDE;

    /**
     * Pending nx URL to open after launch or a new intent, or null when none is pending. onCreate
     * sets it on first creation only; onNewIntent sets it on every non-search intent.
     */
    protected String urlAfter;
    /**
     * Bundle read from the "com.pelnenix.extraData" extra and passed with urlAfter to
     * Navigator.openUrl. It is null when that extra is absent.
     */
    protected Bundle extrasAfter;

    /**
     * Holds the delayed Bluetooth prompt. onPause removes every pending callback on it, so the
     * prompt is dropped if the activity pauses within the 15 second delay.
     */
    private Handler handler = new Handler();

    private LockedContentService lockedContentService;
    /**
     * True only while the connection holds a service reference. isLocked refuses to run while this
     * is false.
     */
    private boolean isBound = false;
    /**
     * Records that bindService returned true, so onStop calls unbindService only for a binding it
     * actually made.
     */
    private boolean bindRequested = false;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Only a LockedContentBinder yields the service. For any other binder the field keeps
            // whatever it held before, and isBound is derived from that field.
            if(service instanceof LockedContentService.LockedContentBinder){
                LockedContentService.LockedContentBinder binder = (LockedContentService.LockedContentBinder) service;
                lockedContentService = binder.getService();
            }
            isBound = lockedContentService != null;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The service reference is kept after a disconnect, but isLocked checks isBound and
            // throws rather than use it.
            isBound = false;
        }
    };

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_SEARCH.equals(action)) {
                Fragment currentFragment = getCurrentFragment();
                if (currentFragment instanceof FullTextSearchFragment) {
                    Bundle bundle = new Bundle();
                    bundle.putString("source", "nx://fullTextSearch");
                    intent.putExtra("app_data", bundle);
                    Navigator.getInstance().handleSearch(this, intent);
                } else {
                    Navigator.getInstance().handleSearch(this, intent);
                }
            } else {
                //set the new intent
                setIntent(intent);
                //see if there are extras after this activity is started
                Bundle extras = intent.getExtras();
                // Unlike onCreate, there is no check for an "nxUrl" key here, so an intent without
                // one sets urlAfter to null and discards any URL still pending.
                urlAfter = getNxUrlToOpenAfter(extras);
                extrasAfter = getExtrasToOpenAfter(extras);
                //track any opens from push notifications
                incrementTappedUnreadNotifications(extras, false);
                if (DebugConstants.DEBUG_PUSH) {
                    CCLogger.log(TAG, "onNewIntent", "urlAfter = " + urlAfter + ", extrasAfter = " + extrasAfter);
                }
                // Runs even when urlAfter is null, in which case Navigator.openUrl receives a null
                // URL.
                openEventUrlFromGeneralNotification(intent);
            }
        }
    }

    /**
     * If there's an Event object in this intent, and if the event doesn't match
     * the current event, end the existing event guide because there's a new event
     * to switch into.
     *
     * @param intent the intent that was sent via a push message
     */
    private void openEventUrlFromGeneralNotification(Intent intent) {

        Event eventToOpen = intent.getParcelableExtra(ActiveEventHelper.ACTIVE_EVENT_KEY);

        // A notification for a different event restarts this activity with the same intent, so the
        // new event gets its own guide. Otherwise the pending URL is opened in place, once: it is
        // cleared so handleNextUrl in onResume does not open it again.
        if(getActiveEvent() != null && eventToOpen != null && !getActiveEvent().getOid().equals(eventToOpen.getOid())) {
            finish();
            startActivity(intent);
        } else {
            Navigator.getInstance().openUrl(urlAfter, this, -1, extrasAfter);
            urlAfter = null;
            extrasAfter = null;
        }
    }

    @Override
    protected int specifyContentViewId() {
        // The "side_nav" feature flag selects the expandable layout. Without it, the plain event
        // guide layout is used.
        return ApplicationSettings.isFeatureEnabled("side_nav") ? R.layout.view_expandable_event_guide : R.layout.view_event_guide;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Uri getNxUrl() {
        return EventContentProvider.getEventGuideHomeUri(ActiveEventHelper.getActiveEvent(this)).build();
    }

    @Override
    protected void initBannerFragment(Bundle savedInstanceState) {
        // On first creation a new banner is added under BANNER_TAG. On recreation the fragment
        // manager has already restored it, so it is looked up by tag instead of being added a
        // second time.
        if (savedInstanceState == null) {
            bannerFragment = new BannerFragment();
            exchangeFragmentByTag(bannerFragment, BannerFragment.BANNER_TAG, R.id.sm_layout_banner);
        } else {
            bannerFragment = (BannerFragment) getSupportFragmentManager().findFragmentByTag(BannerFragment.BANNER_TAG);
        }
    }

    /**
     * Launches the activity with the left navigation.
     *
     * @param savedInstanceState the saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //start the locked content service
        Intent intent = new Intent(this, LockedContentService.class);
        // Passes the active event to the service, which may be null when no event is active.
        intent.putExtra("event", ActiveEventHelper.getActiveEvent(this));
        startService(intent);

        //see if there are extras after this activity is started
        Bundle extras = getIntent().getExtras();
        //don't handle the next URL on rotation - it may have already been handled
        if (savedInstanceState == null && extrasHasNextNxUrl(extras)) {
            // Rotation and other recreations pass a saved state and skip this block. That stops a
            // URL already opened before the recreation from being opened again.
            urlAfter = getNxUrlToOpenAfter(extras);
            //track any opens from push notifications
            incrementTappedUnreadNotifications(extras, true);
            //get any extras
            if (extrasHasBundleExtras(extras)) {
                // Extras are only read when the extraData key is present. Otherwise extrasAfter
                // keeps its null default.
                extrasAfter = getExtrasToOpenAfter(extras);
            }
        }

        String eventOid = "";
        // the active event may be null
        if (ActiveEventHelper.getActiveEvent(this) != null) {
            eventOid = ActiveEventHelper.getActiveEvent(this).getOid();
        }

        // If the maps aren't marked ready for the event, unpack them
        boolean mapReady = PreferencesHelper.getBooleanPreferenceForEvent(eventOid, PreferencesHelper.MAPS_READY);
        if (!mapReady) {
            MapInflateManager mapInflateManager = MapInflateManager.getInstance(this);
            mapInflateManager.startMapUnpack();
            // The flag is set as soon as the unpack starts, not when it finishes. A later onCreate
            // for the same event therefore never starts another unpack.
            PreferencesHelper.setBooleanPreferenceForEvent(eventOid, PreferencesHelper.MAPS_READY, true);
        }

        // The centre fragment is added under "centerFragment" only on first creation, because
        // recreation restores it. Tablets get TabletSplashFragment and other devices get
        // LaunchAreaFragment.
        if (savedInstanceState == null) {
            if (ApplicationDelegate.isTablet()) {
                TabletSplashFragment splashFragment = new TabletSplashFragment();
                exchangeFragmentByTag(splashFragment, "centerFragment", R.id.container);
            } else {
                LaunchAreaFragment launchAreaFragment = new LaunchAreaFragment();
                exchangeFragmentByTag(launchAreaFragment, "centerFragment", R.id.container);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // unbindService on a connection that is not bound throws, so it is only called after a
        // successful bindService, whether or not the service has connected since.
        if (bindRequested) {
            unbindService(connection);
            isBound = false;
            bindRequested = false;
        }

        // The player is reset on every onStop, not only when the activity is destroyed.
        clearPlayer();
    }

    /**
     * Acts only when the app-wide "game" feature flag is on and the active event enables
     * Event.Feature.GAME. It resets the current player and sets the event's reload-player-progress
     * preference to true.
     */
    private void clearPlayer() {
        final Event event = getActiveEvent();

        if(ApplicationSettings.isFeatureEnabled("game") && event != null && event.featureEnabled(Event.Feature.GAME)) {
            Player.resetCurrentPlayer();

            PreferencesHelper.setReloadPlayerProgress(event.getOid(), true);
        }
    }

    @Override
    protected void onStart() {
        if (DEBUG) {
            CCLogger.log(TAG, "onStart");
        }

        super.onStart();

        boolean bindSuccess = bindService(new Intent(this, LockedContentService.class), connection, Context.BIND_AUTO_CREATE);
        // A false result leaves bindRequested false, so onStop skips unbindService, which would
        // throw for a connection that was never bound.
        bindRequested = bindSuccess;
        if (!bindSuccess) {
            CCLogger.warn(TAG, "onStart", "Unable to bind to locked content service.");
        }

        setupPubnub();

        final boolean beaconsEnabled = BeaconMonitoringService.enabledForEvent(this, getActiveEvent());
        // If the user was already prompted, beacon monitoring starts at once. If not, only the
        // prompt is scheduled and this method does not start monitoring.
        if (beaconsEnabled) {
            final boolean promptedBluetooth = "true".equals(EventSetting.settingValueForName("promptedBluetooth"));
            if (!promptedBluetooth) {
                // Show the Bluetooth prompt after a delay
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final EnableBluetoothDialog enableBluetoothDialog = new EnableBluetoothDialog();
                        enableBluetoothDialog.show(getSupportFragmentManager(), "dialog");
                        // The setting is saved when the dialog actually shows. If onPause cancels
                        // the prompt first, the next onStart schedules it again.
                        EventSetting.saveSettingValueForNameAsync("true", "promptedBluetooth", true);
                    }
                }, TimeUnit.SECONDS.toMillis(15));
            } else {
                BeaconMonitoringService.startService(this, "start event", getActiveEvent());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (DEBUG) {
            CCLogger.log(TAG, "onConfigurationChanged");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        EntityMetadata.invalidateCache();

        // finish() does not return from onResume, so the app-lock check and URL handling below
        // still run while the activity is finishing.
        if (Event.getSelectedEventJSON() == null) {
            finish();
        }

        if (shouldDisplayAppLockDialog()) {
            showAppLockDialog();
        }
        
        // handleNextUrl returns false both when no URL is pending and when openUrl fails to open
        // one. In either case the access handler's last action is completed.
        if (!handleNextUrl()) {
            getAccessHandler().completeLastAction();
        }
    }

    //for analytics, track opens from push notifications (either from onCreate or onNewIntent)
    protected void incrementTappedUnreadNotifications(Bundle extras, boolean onCreate) {
        // The onCreate flag only appears in the log and does not change what is counted.
        boolean fromUnreadNotification = getFromUnreadNotification(extras);
        if (DebugConstants.DEBUG_MESSAGING_METRICS) {
            CCLogger.log(TAG, "incrementTappedUnreadNotifications", "onCreate = " + onCreate + ", fromUnreadNotification = " + fromUnreadNotification);
        }
        if (fromUnreadNotification) {
            AnalyticsEngine.incrementTappedUnreadNotifications();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        bannerFragment = null;

        // Paired with the startService call in onCreate. The binding itself was already released
        // in onStop.
        stopService(new Intent(this, LockedContentService.class));
    }

    private boolean extrasHasBundleExtras(Bundle extras) {
        return extras != null && extras.containsKey("com.pelnenix.extraData");
    }

    private boolean extrasHasNextNxUrl(Bundle extras) {
        return extras != null && extras.containsKey("nxUrl");
    }

    private boolean extrasHasFromUnreadNotification(Bundle extras) {
        return extras != null && extras.containsKey("fromUnreadNotification");
    }

    /**
     * Reads the extraData bundle and then removes that key from the given extras.
     */
    private Bundle getExtrasToOpenAfter(Bundle extras) {
        if (extrasHasBundleExtras(extras)) {
            Bundle extraData = extras.getBundle("com.pelnenix.extraData");
            extras.remove("com.pelnenix.extraData");
            return extraData;
        } else {
            return null;
        }
    }

    /**
     * Returns null when extras is null or has no "nxUrl" key.
     */
    private String getNxUrlToOpenAfter(Bundle extras) {
        if (extrasHasNextNxUrl(extras)) {
            return extras.getString("nxUrl");
        } else {
            return null;
        }
    }

    /**
     * Returns false when extras is null or the key is missing.
     */
    private boolean getFromUnreadNotification(Bundle extras) {
        if (extrasHasFromUnreadNotification(extras)) {
            return extras.getBoolean("fromUnreadNotification");
        } else {
            return false;
        }
    }

    /**
     * True only when no "eventUnlockDate" setting exists and "eventPassword" is non-empty. For
     * example, a password of "x" with no unlock date returns true, while any unlock date returns
     * false whatever the password is.
     */
    protected Boolean shouldDisplayAppLockDialog() {

        Boolean passwordVerified = EventSetting.settingValueForName("eventUnlockDate") != null;
        Boolean passwordExists = !StringUtility.isNullOrEmpty(EventSetting.settingValueForName("eventPassword"));

        if (!passwordVerified && passwordExists) {
            return true;
        }

        return false;
    }

    public void showAppLockDialog() {
        if (DEBUG) {
            CCLogger.log("bringing up show app dialog");
        }

        // Don't show the dialog while the activity is finishing
        if (isFinishing()) {
            return;
        }

        AppLockDialog appLockDialog = new AppLockDialog();
        // A non-cancelable dialog cannot be dismissed with back or an outside touch.
        appLockDialog.setCancelable(false);
        appLockDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * If the access handler has a last action pending, the queued URL is dropped and false is
     * returned, so onResume completes that action instead. Otherwise the queued URL is opened
     * once, cleared, and openUrl's result is returned.
     */
    public boolean handleNextUrl() {
        boolean handled = false;

        if (getAccessHandler().getPerformLastAction()) {
            urlAfter = null;
            extrasAfter = null;

        } else if (urlAfter != null) {
            handled = Navigator.getInstance().openUrl(urlAfter, this, -1, extrasAfter);
            urlAfter = null;
            extrasAfter = null;
        }

        return handled;
    }

    @Override
    public boolean isLocked(String url) throws LockedContentService.InitializationError {
        if(!isBound) {
            CCLogger.warn(TAG, "isLocked", "Call to isLocked made before service was bound.");
            throw new LockedContentService.InitializationError();
        }

        return lockedContentService.isLocked(url);
    }

    /**
     * This View-taking overload lets the method be wired as a click handler. The view is ignored
     * and the call goes to the no-argument logIn().
     */
    public void logIn(View view) {
        logIn();
    }
}
