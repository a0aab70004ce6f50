package com.pelnenix.bearing.beacons;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job J2: nx://beaconTriggers lists the event's beacon regions; once the Bluetooth prompt is
 * accepted, monitoring sees the beacon the scanner stand-in reports, records the region, shows
 * its trigger's notice, and nx://beacons lists that history.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconListsTest {

    @After
    public void restore() {
        System.clearProperty("beacons.inRange");
    }

    /** Opens the list as the app does and returns the texts of all its rows. */
    private static String open(GuideActivity guide, String url, String expected) {
        Navigator.getInstance().openUrl(url, guide);
        ListView list = ((ListActivity) AppTestSupport.launchStartedActivity()).getListView();
        StringBuilder texts = new StringBuilder();
        AppTestSupport.waitFor(() -> {
            texts.setLength(0);
            for (int i = 0; i < list.getCount(); i++) {
                texts.append(AppTestSupport.viewTexts(list.getAdapter().getView(i, null, list)));
            }
            return texts.toString().contains(expected);
        }, 5000);
        return texts.toString();
    }

    @Test
    public void regionsAndTheirHistoryAreListed() {
        // The registration desk's beacon is in range of a device with Bluetooth LE.
        System.setProperty("beacons.inRange", "6F1C2A10-8B7D-4E55-9C3A-2B1D0E4F5A60:3:1");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        DialogFragment prompt = (DialogFragment) guide.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowNotificationManager notices = shadowOf((NotificationManager) guide.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(AppTestSupport.waitFor(() -> notices.size() == 1, 5000));
        assertEquals("Registration desk", notices.getAllNotifications().get(0).extras.getString("android.text"));
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the request to turn Bluetooth on

        String regions = open(guide, "nx://beaconTriggers", "Registration desk");
        assertTrue(regions, regions.contains("Registration desk") && regions.contains("Main Stage entrance")
                && regions.contains("6F1C2A10-8B7D-4E55-9C3A-2B1D0E4F5A60:3:1"));

        String history = open(guide, "nx://beacons", "notified");
        assertTrue(history, history.contains("Region bcn-desk entered") && history.contains("notified") && !history.contains("bcn-main-stage"));
    }
}
