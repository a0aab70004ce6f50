package com.pelnenix.bearing.widget;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.account.MyAccountController;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.DiagnosticFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.eventguide.controller.MultilevelListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job B3: the side navigation's rows and the menu actions of the event guide. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityMenuTest {

    @After
    public void tearDown() {
        EventCompassTest.leaveEvent();
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String accountScreen(Intent intent) {
        assertEquals(MyAccountController.class.getName(), intent.getComponent().getClassName());
        Activity screen = AppTestSupport.launch(MyAccountController.class, intent);
        AppTestSupport.waitFor(() -> !AppTestSupport.viewTexts(screen.getWindow().getDecorView()).contains("Loading"), 5000);
        return AppTestSupport.viewTexts(screen.getWindow().getDecorView());
    }

    @Test
    public void drawerRowsAndMenuActionsOpenTheirScreens() {
        GuideActivity guide = EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "ada@example.com", "harbor123");
        while (started() != null) { }
        String rows = GuideDriver.drawerRows(guide);
        assertTrue(rows, rows.startsWith("Harbor Tech Summit 2026|My items|Event Compass|My schedule|Contacts|Notes|Event guide|Schedule|"));
        assertTrue(rows, rows.endsWith("|Settings|My badge|Sharing settings|Edit profile photo|Sign out|Back to all events|"));

        // A launch item row opens its screen in the center.
        assertTrue(GuideDriver.clickDrawerRow(guide, "Speakers"));
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof MultilevelListFragment, 5000));

        // Profile and account settings of the signed-in user.
        assertTrue(GuideDriver.clickDrawerRow(guide, "Sharing settings"));
        String profile = accountScreen(started());
        assertTrue(profile, profile.contains("Name: Ada Lindqvist\nJob title: Data Analyst\nOrganization: Nordsjö Shipping"));
        guide.showAccountSettings();
        assertTrue(accountScreen(started()).contains("Email: ada@example.com\nUser name: ada.lindqvist"));

        assertTrue(GuideDriver.clickDrawerRow(guide, "My badge"));
        AppTestSupport.pump(300);
        assertNotNull(guide.getSupportFragmentManager().findFragmentByTag("myBadgeDialog"));

        // A long press on the settings header reveals the diagnostic tools.
        ExpandableListView drawer = GuideDriver.drawer(guide);
        int settings = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(drawer.getExpandableListAdapter().getGroupCount() - 1));
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, settings, 0);
        assertTrue(GuideDriver.clickDrawerRow(guide, "Diagnostic tools"));
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof DiagnosticFragment, 5000));

        assertTrue(GuideDriver.clickDrawerRow(guide, "Back to all events"));
        Intent directory = started();
        assertEquals(EventDirectoryController.class.getName(), directory.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, directory.getFlags());
    }
}
