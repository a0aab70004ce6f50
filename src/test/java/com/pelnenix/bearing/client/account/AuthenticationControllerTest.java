/*
 * Drives sign-in and sign-out from the event guide's drawer, then the confirmation email's link,
 * against the in-process hub. Sign-in must show the user's name and fill the event database's
 * attendee and notification tables. Sign-out must empty them, send a user-updated broadcast and
 * reset the bookmark-sync setting, and that cleanup may finish after the drawer already shows sign
 * in. The link path checks that the directory passes the link to sign-in and nothing else, that
 * sign-in confirms the address at the hub, and that it then goes on to the splash screen.
 */
package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.bearing.widget.GuideDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job A6: sign in and out from the event guide's menu, and the email confirmation link. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationControllerTest {

    @After
    public void tearDown() {
        EventCompassTest.leaveEvent();
    }

    private static long userRows() {
        // The two counts are summed into one figure for user data in the event database: above
        // zero after sign-in, zero once the sign-out cleanup has finished.
        return DatabaseUtils.longForQuery(StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT),
                "select (select count(*) from attendees) + (select count(*) from notifications)", null);
    }

    @Test
    public void signInShowsTheUserSignOutCleansUpAndTheEmailLinkSignsIn() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        assertNotNull(GuideDriver.drawerRows(guide, "Sign in"));
        GuideDriver.cover(guide, false);
        GuideDriver.signIn(AppTestSupport.launchStartedActivity(), "ada@example.com", "harbor123");
        GuideDriver.cover(guide, true);
        assertTrue(AppTestSupport.waitFor(() -> GuideDriver.drawerRows(guide, null).contains("|Sign out|"), 5000));
        assertEquals("Ada Lindqvist", ((TextView) guide.findViewById(R.id.cc_user_name)).getText().toString());
        assertTrue(userRows() > 0);

        // A one-element array lets the anonymous receiver count broadcasts, which a plain local
        // int could not do from inside it.
        int[] userUpdates = {0};
        LocalBroadcastManager.getInstance(guide).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                userUpdates[0]++;
            }
        }, new IntentFilter("com.pelnenix.userUpdated"));
        // Set to true first, so reading "false" later proves that sign-out reset it.
        AppSetting.saveSettingValueForName("true", "loginToSyncBookmarks");
        assertNotNull(GuideDriver.drawerRows(guide, "Sign out"));
        assertTrue(AppTestSupport.waitFor(() -> GuideDriver.drawerRows(guide, null).contains("|Sign in|"), 5000));
        assertFalse(AuthenticationHelper.isAuthenticated());
        // The cleanup runs in the background after the drawer has changed.
        assertTrue(AppTestSupport.waitFor(() -> userRows() == 0 && userUpdates[0] > 0
                && "false".equals(AppSetting.settingValueForName("loginToSyncBookmarks")), 10000));
        assertFalse(guide.findViewById(R.id.cc_event_extras_user_info_container).isShown());

        // The confirmation email's link: the address is confirmed at the hub, the user signed in
        // for the event, and the event opens.
        synchronized (AppTestSupport.hub().store()) {
            // Dropping this user's earlier confirmations makes the final count of one prove that
            // this link made exactly one; the store is changed while holding its lock.
            AppTestSupport.hub().store().list("confirmations").removeIf(c -> "usr-cleo".equals(c.get("user_oid")));
        }
        Uri link = Uri.parse("https://eventguide.example/confirm?confirmation_token=confirm-cleo-7f3a&event_oid=evt-harbor-2026");
        EventDirectoryController directory = AppTestSupport.launch(EventDirectoryController.class, new Intent(Intent.ACTION_VIEW, link));
        // The directory must forward the very same link to sign-in and start no second screen.
        Intent toAuth = shadowOf(directory).getNextStartedActivity();
        assertEquals(link, toAuth.getData());
        assertNull("the guide is not opened beside sign-in", shadowOf(directory).getNextStartedActivity());
        Activity auth = AppTestSupport.launch(AuthenticationController.class, toAuth);
        // The test waits up to ten seconds for sign-in to finish, which covers the round trip to
        // the hub.
        assertTrue(AppTestSupport.waitFor(auth::isFinishing, 10000));
        // The name is read only when authenticated, so a failed sign-in fails this assertion with
        // null.
        assertEquals("Cleo Marsh", AuthenticationHelper.isAuthenticated() ? User.getInstance().displayName() : null);
        assertEquals(1, AppTestSupport.hub().store().findAll("confirmations", "user_oid", "usr-cleo").size());
        assertEquals(SplashController.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    }
}
