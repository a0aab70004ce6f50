/*
 * Checks push end to end in a Robolectric run: entering an event subscribes the device's token at
 * the hub, a token refresh replaces that subscription, and after a simulated restart a delivered
 * message becomes a notification whose tap opens its nx_url or, without one, the compass's
 * notifications tab. The second test checks the filters: nothing is shown for an event without a
 * subscription or while push is off. deliver hands messages straight to the listener service, and
 * counts of lines in the hub's request log show which requests were made.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.eventguide.controller.SocialFeedFragment;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.notifications.push.sns.SnsInstanceIDListenerService;
import com.pelnenix.bearing.client.notifications.push.sns.SnsListenerService;
import com.pelnenix.bearing.client.notifications.push.sns.SnsPushProvider;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static com.pelnenix.AppTestSupport.hubRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs H1 and H2: push registration at the hub, a delivered message's notification and its tap, after a restart. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Robolectric's shadow of the system notification manager, used to count and read what the app
     * posted.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) ApplicationDelegate.getContext().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Hands a message to the push listener service, as the push stand-in delivers it. */
    private static void deliver(String eventOid, String oid, String message, String nxUrl) {
        // The extras mirror a pushed message's fields; from names the hub as sender.
        Intent push = new Intent(ApplicationDelegate.getContext(), SnsListenerService.class)
                .putExtra("from", "hub").putExtra("event_oid", eventOid).putExtra("oid", oid).putExtra("message", message);
        // nx_url is left out entirely rather than set to null, so such a message takes the no-URL
        // path.
        if (nxUrl != null) {
            push.putExtra("nx_url", nxUrl);
        }
        // Runs the service's create and one start command with this intent, then pumps a second so
        // the notification work posted to the main loop completes before the caller counts.
        Robolectric.buildService(SnsListenerService.class, push).create().startCommand(0, 1);
        AppTestSupport.pump(1000);
    }

    @After
    public void tearDown() {
        EventCompassTest.leaveEvent();
    }

    @Test
    public void registersAtTheHubAndAfterARestartAPushMessageIsShownAndOpensItsScreen() throws Exception {
        AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        // The hub's subscriptions are looked up by the token the push provider hands out.
        String token = new SnsPushProvider(ApplicationDelegate.getContext()).getToken();
        List<java.util.Map<String, Object>> subscriptions = AppTestSupport.hub().store().findAll("push_subscriptions", "token", token);
        // Entering the event alone subscribes the token for it.
        assertEquals("evt-harbor-2026", subscriptions.get(0).get("event_oid"));

        // A token refresh resubscribes the downloaded events: the hub holds the subscription after it.
        long posts = hubRequests("POST /v3/events/evt-harbor-2026/push_subscriptions -> 201");
        synchronized (AppTestSupport.hub().store()) { // the hub answers once both requests could be on their way
            // Starting the refresh service and pumping inside the lock lets it send both requests
            // before the hub, which needs the same lock, can answer either.
            Robolectric.buildService(SnsInstanceIDListenerService.class).create().startCommand(0, 1);
            AppTestSupport.pump(1000);
        }
        // Waits up to five seconds without asserting; the lines below check the counts exactly.
        AppTestSupport.waitFor(() -> hubRequests("POST /v3/events/evt-harbor-2026/push_subscriptions -> 201") > posts, 5000);
        // The refresh deletes the token's subscription and posts it again: at least one DELETE,
        // exactly one more POST, and one subscription left for the token, not two.
        assertTrue(hubRequests("DELETE /v3/events/evt-harbor-2026/push_subscriptions/" + token) > 0);
        assertEquals(posts + 1, hubRequests("POST /v3/events/evt-harbor-2026/push_subscriptions -> 201"));
        assertEquals(1, AppTestSupport.hub().store().findAll("push_subscriptions", "token", token).size());

        // The app starts again: push reaches it though no event is downloaded in this run.
        AppTestSupport.endProcess();
        // A fresh process start: the message below is handled without entering the event first.
        AppTestSupport.startApp();
        deliver("evt-harbor-2026", "ntf-push-1", "Routing talk starts in 10 minutes", "nx://detail?tableName=activities&oid=act-routing");
        // Exactly one notification, titled with the event's name and carrying the message as its
        // text.
        assertEquals(1, notifications().size());
        android.app.Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("Harbor Tech Summit 2026", shadowOf(shown).getContentTitle().toString());
        assertEquals("Routing talk starts in 10 minutes", shadowOf(shown).getContentText().toString());

        // Sending the content intent plays the user's tap; followToGuide(null) follows the
        // activity it starts to the guide.
        shown.contentIntent.send();
        GuideActivity guide = AppTestSupport.followToGuide(null);
        // Waits for the center fragment's arguments to name the activity oid from the nx_url, then
        // asserts it so a timeout fails here.
        AppTestSupport.waitFor(() -> EventCompassTest.center(guide) != null
                && String.valueOf(EventCompassTest.center(guide).getArguments()).contains("act-routing"), 5000);
        assertTrue(String.valueOf(EventCompassTest.center(guide).getArguments()).contains("act-routing"));

        // A message without a URL opens the event compass at its notifications tab.
        deliver("evt-harbor-2026", "ntf-push-5", "See what is new", null);
        // The newest notification is the last one listed, at index size - 1.
        notifications().getAllNotifications().get(notifications().size() - 1).contentIntent.send();
        GuideActivity compass = AppTestSupport.followToGuide(null);
        AppTestSupport.waitFor(() -> EventCompassTest.center(compass) instanceof SocialFeedFragment, 5000);
        TabHost tabs = (TabHost) EventCompassTest.center(compass).getView().findViewById(android.R.id.tabhost);
        // Tab index 2, the third tab of the social feed's tab host.
        assertEquals(2, tabs.getCurrentTab());
    }

    @Test
    public void messagesOfUnsubscribedEventsOrWithPushDisabledAreNotShown() {
        // Starts the app without entering any event, so evt-push-rules has no subscription yet.
        AppTestSupport.startApp();
        NotificationSyncHelper.enablePushNotifications(true);
        AppTestSupport.pump(500);
        // Baseline count, since earlier notifications may still be listed; each check compares
        // against it.
        int shown = notifications().size();
        deliver("evt-push-rules", "ntf-push-2", "Not subscribed yet", null);
        // No subscription for evt-push-rules, so nothing new is shown.
        assertEquals(shown, notifications().size());

        // A local subscription is enough for the next message to be shown: the count grows by one.
        new EventPushSubscription().subscribe("evt-push-rules");
        deliver("evt-push-rules", "ntf-push-3", "Subscribed now", null);
        assertEquals(shown + 1, notifications().size());

        // Turning push off, given half a second to take effect, suppresses even a subscribed
        // event's message.
        NotificationSyncHelper.enablePushNotifications(false);
        AppTestSupport.pump(500);
        deliver("evt-push-rules", "ntf-push-4", "Push is off", null);
        assertEquals(shown + 1, notifications().size());
    }
}
