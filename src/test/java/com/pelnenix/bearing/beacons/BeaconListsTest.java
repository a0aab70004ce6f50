package com.pelnenix.bearing.beacons;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.ListView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Set;

import static org.junit.Assert.assertTrue;

/**
 * Job J2: nx://beaconTriggers lists the event's beacon regions; a monitoring pass that sees a
 * region's beacon records it, and nx://beacons lists that history.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconListsTest {

    /** The scanner stand-in: the registration desk's beacon is in range. */
    public static class DeskInRange extends BeaconMonitoringService {
        @Override
        protected Set<String> scanForBeacons() {
            return Collections.singleton("6F1C2A10-8B7D-4E55-9C3A-2B1D0E4F5A60:3:1");
        }
    }

    @After
    public void restore() {
        AppTestSupport.hub().store().list("row_changes").clear();
    }

    /** Opens the list as the app does and returns the texts of all its rows. */
    private static String open(GuideActivity guide, String url, String expected) {
        Navigator.getInstance().openUrl(url, guide);
        Activity launched;
        do {
            launched = AppTestSupport.launchStartedActivity(); // past the Bluetooth prompt the guide may have asked for
        } while (launched != null && !(launched instanceof ListActivity));
        ListView list = ((ListActivity) launched).getListView();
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
        AppTestSupport.hub().changeRow("evt-harbor-2026", "beacon_triggers", SyncTestSupport.row("bcn-desk", "name", "Registration desk",
                "start_at", "2020-01-01 00:00:00", "end_at", "2099-12-31 00:00:00", "proximity", "near", "notify_when", "enter",
                "beacon_id_uuid", "6F1C2A10-8B7D-4E55-9C3A-2B1D0E4F5A60", "beacon_id_major", "3", "beacon_id_minor", "1"));
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");

        String regions = open(guide, "nx://beaconTriggers", "Registration desk");
        assertTrue(regions, regions.contains("Registration desk") && regions.contains("Main Stage entrance")
                && regions.contains("6F1C2A10-8B7D-4E55-9C3A-2B1D0E4F5A60:3:1"));

        Robolectric.buildService(DeskInRange.class, new Intent().putExtra("event_oid", "evt-harbor-2026")).create().startCommand(0, 1);
        AppTestSupport.pump(1000);
        String history = open(guide, "nx://beacons", "Region bcn-desk entered");
        assertTrue(history, history.contains("Region bcn-desk entered") && !history.contains("bcn-main-stage"));
    }
}
