/*
 * Checks the event's content providers against the in-process hub: one row per session in the
 * sessions list, change notifications that fan out to related lists, no cursor for an event whose
 * database is not open, and the event row itself. It then checks that a group restriction pushed
 * by the hub hides an activity until sign-in brings the user's group membership. The hub change
 * and the signed-in user are shared with other tests, so the teardown undoes both.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.UserGroup;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job G7: the providers answer for the open event (one schedule row per session, nothing for an
 * event whose database is not open) and group membership comes from the hub with the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EventContentProviderTest {

    private static final String EVENT = "evt-harbor-2026";

    @After
    public void restore() {
        // The hub's change feed is shared by every test on the same hub, so the injected
        // restriction row is removed here or later syncs would replay it.
        AppTestSupport.hub().store().list("row_changes").clear();
        // Signing in stores a user for this event; forgetting it lets the next test start
        // anonymous.
        SyncTestSupport.forgetUser(EVENT);
    }

    @Test
    public void providersAnswerForTheOpenEventAndGroupMembershipFollowsTheHub() {
        // Queued before entering the event, so the first sync brings in a restriction tying one
        // activity to one user group.
        AppTestSupport.hub().changeRow(EVENT, "group_restrictions", SyncTestSupport.row("grs-expo",
                "entity_table_name", "activities", "entity_record_oid", "act-expo", "user_group_oid", "ug-exhibitors"));
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        ContentResolver resolver = guide.getContentResolver();
        Event event = Event.getSelectedEvent();

        // Sorted by start time, so the first row is the earliest session, which the next asserts
        // read by the second projected column.
        Cursor sessions = resolver.query(EventContentProvider.buildListUri(event, "activity-tracks").build(),
                new String[]{"oid", "activity_name"}, null, null, "start_datetime");
        assertEquals("one row per session, whatever its presenters", 6, sessions.getCount());
        sessions.moveToFirst();
        assertEquals("Opening keynote: Data on the water", sessions.getString(1));
        sessions.close();
        Uri tracks = EventContentProvider.buildListUri(event, "activity-tracks").build();
        // Notifications already recorded are counted first, so the check below only looks at those
        // sent by the schedule change.
        int notified = shadowOf(resolver).getNotifiedUris().size();
        EventContentProvider.notifyForUri(EventContentProvider.buildListUri(event, "schedule-items").build(), event, resolver);
        assertTrue("a schedule change also refreshes the sessions list", shadowOf(resolver).getNotifiedUris()
                .subList(notified, shadowOf(resolver).getNotifiedUris().size()).stream().anyMatch(n -> tracks.equals(n.uri)));
        // A well-formed URI for an event that was never opened gives a null cursor rather than an
        // empty one.
        assertNull(resolver.query(Uri.parse("content://" + EventContentProvider.AUTHORITY + "/evt-garden-2026/activity-tracks"),
                null, null, null, null));
        Cursor events = resolver.query(AppContentProvider.getEventUri(event), new String[]{"name"}, null, null, null);
        assertTrue(events.moveToFirst());
        assertEquals("Harbor Tech Summit 2026", events.getString(0));
        events.close();

        // Anonymous, the user belongs to no group, so the restricted activity is hidden.
        assertFalse(GroupRestriction.isUserAllowedToViewEntity("activities", "act-expo"));
        SyncTestSupport.signIn(guide, "ben@example.com", "booth42");
        // Group membership arrives asynchronously after sign-in; the wait allows up to 15 seconds
        // and must end true.
        assertTrue(AppTestSupport.waitFor(() -> GroupRestriction.isUserAllowedToViewEntity("activities", "act-expo"), 15000));
        // Exactly one group id is stored for the signed-in user, the one the restriction names.
        assertEquals(1, UserGroup.getGroupOidsCountFromDb());
    }
}
