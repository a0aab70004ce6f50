/*
 * Runs one long scenario around the event guide activity. It covers map tile unpacking on first
 * entry, a banner added at the hub reaching the local database and then the home, the Bluetooth
 * prompt, and the player reset on stop. It then launches the guide from a push url and sends it
 * new intents with a url and with a search, locks it with an event password, and checks the survey
 * service stops on destroy. The hub's event record is changed during the run, so its description
 * is captured when the test instance is built and put back in teardown.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.beacons.EnableBluetoothDialog;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.dialog.AppLockDialog;
import com.pelnenix.bearing.client.eventguide.map.MapDispatchHelper;
import com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.bearing.widget.GuideDriver;
import com.pelnenix.view.LoadableImageView;
import com.cvent.pollingsdk.PollingSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job B4: what the event guide does around its screens. */
@RunWith(RobolectricTestRunner.class)
public class EventGuideControllerTest {

    private static final String HARBOR = "evt-harbor-2026";

    @After
    public void tearDown() {
        EventCompassTest.leaveEvent();
        AppTestSupport.hub().store().list("row_changes").clear();
        record().put("description", description);
    }

    /**
     * Initialised when JUnit creates the test instance, which is before the test body rewrites the
     * record.
     */
    private final Object description = record().get("description");

    @SuppressWarnings("unchecked")
    private static Map<String, Object> record() {
        return (Map<String, Object>) AppTestSupport.hub().store().getEvent(HARBOR).get("event");
    }

    private static boolean startedService(Class<?> service) {
        // Drains the application's queue of started services, so the services read here are
        // consumed and a later call sees only newer ones.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** The shown lock dialog after the password is typed and sent (when given), or null. */
    private static AlertDialog lock(GuideActivity guide, String password) {
        // After a short pump, looks for an added lock dialog; with a password it types it, presses
        // the positive button and calls itself with null to report whether the dialog is still up.
        // Null means the guide is unlocked.
        AppTestSupport.pump(300);
        for (Fragment fragment : guide.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppLockDialog && fragment.isAdded()) {
                AlertDialog dialog = (AlertDialog) ((AppLockDialog) fragment).getDialog();
                if (password != null) {
                    GuideDriver.find(dialog.getWindow().getDecorView(), EditText.class, null).setText(password);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return lock(guide, null);
                }
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void mapsBeaconsHomeRefreshPlayerPushUrlSearchLockAndSurveys() throws Exception {
        // The device has Bluetooth LE, and the Harbor event has beacons.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        GuideActivity first = AppTestSupport.enterEvent("Harbor Tech Summit 2026");

        // The first entry unpacks the image maps' tiles.
        File tiles = new File(FilesystemUtil.getFullLocalPathFor("events/" + HARBOR + "/map_tiles/map-hall-a/tiles25"));
        // The first tile file and the maps-ready preference show the unpacking finished.
        assertTrue(AppTestSupport.waitFor(() -> tiles.isDirectory() && new File(tiles, "0_0.png").isFile(), 10000));
        assertTrue(PreferencesHelper.getBooleanPreferenceForEvent(HARBOR, PreferencesHelper.MAPS_READY));

        // A banner added at the hub reaches the database in a sync cycle; when the event's record
        // changes next, the guide refreshes the home's banner. By then the beacon prompt has shown.
        AppTestSupport.hub().changeRow(HARBOR, "banners", SyncTestSupport.row("bnr-p2-welcome", "asset_url", "banner_welcome.png", "sort_order", "0"));
        // Moving the main looper a minute ahead lets sync cycles run, so the banner row can reach
        // the event database.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertTrue(AppTestSupport.waitFor(() -> DatabaseUtils.longForQuery(StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT),
                "select count(*) from banners where oid = 'bnr-p2-welcome'", null) == 1, 15000));
        Thread.sleep(1100);
        record().put("description", "Now with a welcome banner.");
        record().put("updated_at", Instant.now().toString());
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        LoadableImageView banner = (LoadableImageView) first.getSupportFragmentManager().findFragmentByTag(BannerFragment.BANNER_TAG).getView();
        assertTrue(AppTestSupport.waitFor(() -> String.valueOf(banner.getLoadable()).contains("url=banner_welcome.png"), 15000));
        // By now the Bluetooth prompt is shown under the "dialog" tag, and the setting records
        // that the user was prompted.
        assertTrue(first.getSupportFragmentManager().findFragmentByTag("dialog") instanceof EnableBluetoothDialog);
        assertTrue(AppTestSupport.waitFor(() -> "true".equals(EventSetting.settingValueForName("promptedBluetooth")), 5000));

        GuideDriver.cover(first, false);
        assertNull("the game player is reset on stop", Player.getCurrentPlayer());
        // Stopping also sets the preference that makes the player's progress load again.
        assertTrue(PreferencesHelper.shouldReloadPlayerProgress(HARBOR));

        // A guide opened from a push with a url: the survey service runs (the event has its
        // respondent token by now), beacon monitoring starts, and the url opens once.
        Intent push = Navigator.getInstance().getEventLaunchIntent(first, Event.getSelectedEvent(), "nx://notes", -1, null, true);
        // Building a new guide from the push intent, setup drives it through create, start and
        // resume.
        ActivityController<EventGuideController> controller = Robolectric.buildActivity(EventGuideController.class, push).setup();
        GuideActivity guide = controller.get();
        assertTrue(PollingSDK.initialized());
        assertTrue(startedService(BeaconMonitoringService.class));
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof MyNotesListFragment, 5000));
        Navigator.getInstance().openUrl("nx://map", guide);
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof MapDispatchHelper, 5000));
        // A full stop and restart must keep the map screen instead of opening the push url again.
        controller.pause().stop().restart().start().resume();
        AppTestSupport.pump(500);
        assertTrue(EventCompassTest.center(guide) instanceof MapDispatchHelper);

        // A url handed to the running guide in a new intent opens once, also when it resumes.
        while (shadowOf(guide).getNextStartedActivity() != null) { }
        // The tel url opens through an outside activity: exactly one is started, and a second read
        // finds none.
        controller.pause().newIntent(new Intent().putExtra("nxUrl", "tel:5550100")).resume();
        assertNotNull(shadowOf(guide).getNextStartedActivity());
        assertNull("the url opens once", shadowOf(guide).getNextStartedActivity());

        // A search intent opens full-text search with results matching the query.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "keynote"));
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof FullTextSearchFragment
                && AppTestSupport.viewTexts(EventCompassTest.center(guide).getView()).contains("Opening keynote: Data on the water"), 10000));

        // An event password locks the guide until it is entered.
        EventSetting.saveSettingValueForName("harbor!", "eventPassword");
        controller.pause().resume();
        assertNotNull(lock(guide, "guess"));
        assertNull(lock(guide, "harbor!"));
        assertNotNull(EventSetting.settingValueForName("eventUnlockDate"));
        controller.pause().resume();
        assertNull(lock(guide, null));
        EventSetting.deleteSettingForName("eventPassword");

        // Destroying the guide must shut down the polling SDK.
        controller.pause().stop().destroy();
        assertFalse("the survey service stops with the guide", PollingSDK.initialized());
    }
}
