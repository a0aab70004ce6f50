/*
 * Exercises the sharing handler against the hub in a Robolectric run: check-ins, entity shares and
 * notes are posted and found in the hub's store by user and message, a note is deleted at the hub
 * and on the device, a one-tap connection is requested and read back, and offline shares and
 * failing requests are checked. Outcome turns each asynchronous callback into a blocking wait, so
 * every request is finished before its assertions run. The hub's store and request log are the
 * shared state the checks read.
 */
package com.pelnenix.bearing.client.socialsharing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job F3: check-ins, entity shares and notes at the hub; the offline toast and the hub's errors. */
@RunWith(RobolectricTestRunner.class)
public class SocialSharingHandlerTest {

    /** Keeps the outcome of a hub request. */
    public static class Outcome implements HttpClientResultCallback {
        /**
         * Set by both finishing callbacks; volatile so the test thread's polling sees writes made
         * on the callback's thread.
         */
        volatile boolean done;
        /**
         * Stays null on success, so a null code from await means the request succeeded.
         */
        volatile HubError error;

        @Override
        public void didStartRequest() { }

        @Override
        public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
            // Success records no result; only completion matters to these tests.
            done = true;
        }

        @Override
        public void didFinishWithError(HubError hubError) {
            // error is written before done, so once await sees done it also sees the error.
            error = hubError;
            done = true;
        }

        /**
         * Blocks up to ten seconds for either finishing callback, failing the test if none comes,
         * and returns the error's status code or null.
         */
        public HubError.HubErrorCode await() {
            assertTrue(AppTestSupport.waitFor(() -> done, 10000));
            return error != null ? error.getStatusCode() : null;
        }
    }

    /**
     * Builds a share with only the fields these tests vary: target table and oid, share type and
     * message.
     */
    static SharedItem item(String table, String oid, CompassItem.ShareType type, String message) {
        SharedItem item = new SharedItem();
        item.setEntityTableName(table);
        item.setEntityOid(oid);
        item.setShareType(type);
        item.setMessage(message);
        return item;
    }

    /**
     * First record in the given hub list that belongs to usr-ben and has exactly this message, or
     * null when none does.
     */
    private static Map<String, Object> hubItem(String list, String message) {
        return AppTestSupport.hub().store().findAll(list, "user_oid", "usr-ben").stream()
                .filter(item -> message.equals(item.get("message"))).findFirst().orElse(null);
    }

    @After
    public void tearDown() {
        EventCompassTest.leaveEvent();
    }

    @Test
    public void checkinEntityShareAndNotesReachTheHub() {
        // Signed in as the account whose hub records carry user_oid usr-ben.
        EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "ben@example.com", "booth42");
        SocialSharingHandler handler = new SocialSharingHandler();

        Outcome checkedIn = new Outcome();
        // Each share is awaited before the next starts, so the requests never overlap.
        handler.share(item("activities", "act-workshop", CompassItem.ShareType.CHECKIN, "Front row at the workshop"), checkedIn);
        assertNull(checkedIn.await());
        SharedItem share = item("organizations", "org-portline", CompassItem.ShareType.ENTITY, "Visit Portline at B12");
        // Twitter is enabled on the share's network selection; the share must still reach the hub
        // without error.
        share.getSocialNetworkSelection().getEnabledSocialNetworks().add("twitter");
        Outcome shared = new Outcome();
        handler.share(share, shared);
        assertNull(shared.await());
        // Check-ins and shares land in separate hub lists, each pointing back at the shared
        // entity's oid.
        assertEquals("act-workshop", hubItem("checkins", "Front row at the workshop").get("entity_record_oid"));
        assertEquals("org-portline", hubItem("shares", "Visit Portline at B12").get("entity_record_oid"));

        // A note is created at the hub under the hub's oid, then deleted there.
        SharedItem note = item("activities", "act-workshop", CompassItem.ShareType.NOTE, "Bring the slides");
        Outcome created = new Outcome();
        handler.share(note, created);
        assertNull(created.await());
        Map<String, Object> hubNote = hubItem("notes", "Bring the slides");
        // The local copy is found under the oid the hub assigned, which shows the device stores
        // the note under it.
        CompassItem stored = CompassItem.findFirstByOid(CompassItem.class, (String) hubNote.get("oid"));
        assertEquals("Bring the slides", stored.getMessage());
        Outcome deleted = new Outcome();
        // Deleting the stored item must clear both copies: the hub record and the device row.
        handler.deleteItem(stored, deleted);
        assertNull(deleted.await());
        assertNull(hubItem("notes", "Bring the slides"));
        assertNull(CompassItem.findFirstByOid(CompassItem.class, (String) hubNote.get("oid")));
    }

    @Test
    public void oneTapConnectionsAreRequestedReadAndCached() {
        EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "ben@example.com", "booth42");
        SocialSharingHandler handler = new SocialSharingHandler();
        Map<CompassItem.RequestDataType, String> request = new HashMap<>();
        request.put(CompassItem.RequestDataType.MESSAGE, "Met you at the keynote");
        Outcome connected = new Outcome();
        // The request map carries the message sent with the connection request.
        handler.connectWith("ct-maja", SocialNetwork.LINKEDIN, connected, request);
        assertNull(connected.await());
        // usr-ben's first social connection at the hub holds that message.
        Map<String, Object> atHub = AppTestSupport.hub().store().findAll("social_connections", "user_oid", "usr-ben").get(0);
        assertEquals("Met you at the keynote", atHub.get("message"));

        // Read fresh and from the cache, the LinkedIn connection with ct-maja is in state
        // requested.
        assertEquals("requested", handler.getSocialConnections("ct-maja").get(SocialNetwork.LINKEDIN).getStatus());
        assertEquals("requested", handler.getCachedSocialConnections("ct-maja").get(SocialNetwork.LINKEDIN).getStatus());
        // No connections with attendees who do not show their profile, nor without a contact.
        assertTrue(handler.getSocialConnections("ct-sofia").isEmpty());
        assertNull(handler.getSocialConnections(""));
    }

    @Test
    public void offlineSharesShowTheToastAndHubErrorsAreMapped() throws Exception {
        EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "ben@example.com", "booth42");
        Context context = ApplicationDelegate.getContext();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, shares end in a toast instead of a request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // No callback is passed, so the toast is the only result to check.
        new SocialSharingHandler().share(item("activities", "act-closing", CompassItem.ShareType.NOTE, "Offline thought"));
        assertEquals(context.getString(R.string.sharing_note_no_connection), ShadowToast.getTextOfLatestToast());
        // Log size before the photo share, so only requests made after it are searched.
        int photoPosts = AppTestSupport.hub().requestLog().size();
        SharedItem photo = item("activities", "act-closing", CompassItem.ShareType.PHOTO, null);
        photo.setImagePath(Uri.parse("file:///sdcard/DCIM/offline.jpg"));
        new SocialSharingHandler().share(photo);
        assertEquals(context.getString(R.string.sharing_photo_no_connection), ShadowToast.getTextOfLatestToast());
        // Half a second for any request the share might still send before the log is read.
        AppTestSupport.pump(500);
        List<String> log = AppTestSupport.hub().requestLog();
        // No line logged since then names /photos: the offline photo was never uploaded.
        assertTrue(log.subList(photoPosts, log.size()).stream().noneMatch(line -> line.contains("/photos")));
        // Restores the saved network so the checks below reach the hub.
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // 404: a note the hub does not have is removed from the device when it is updated.
        CompassItem unknown = new CompassItem();
        unknown.setOid("note-not-at-hub");
        unknown.setEntityTableName("activities");
        unknown.setEntityRecordOid("act-closing");
        unknown.setShareType(CompassItem.ShareType.NOTE);
        unknown.setMessage("Never sent");
        Outcome update = new Outcome();
        // onSave sends an update for an item the hub has never seen; the 404 maps to
        // ITEM_NOT_FOUND and the note is removed on the device.
        new SocialSharingHandler().onSave(unknown, update);
        assertEquals(HubError.HubErrorCode.ITEM_NOT_FOUND, update.await());
        assertNull(CompassItem.findFirstByOid(CompassItem.class, "note-not-at-hub"));

        // 401 for a token the hub no longer knows, which signs the user out.
        synchronized (AppTestSupport.hub().store()) {
            // Clearing the hub's tokens under the store's lock makes the signed-in token unknown
            // to it.
            AppTestSupport.hub().store().list("tokens").clear();
        }
        Outcome unauthorized = new Outcome();
        new SocialSharingHandler().share(item("activities", "act-closing", CompassItem.ShareType.NOTE, "After expiry"), unauthorized);
        assertEquals(HubError.HubErrorCode.UNAUTHORIZED_REQUEST, unauthorized.await());
        boolean[] cleanedUp = {false};
        // The serial executor runs tasks in order, so the flag turns true only after tasks queued
        // before it have run; the wait also requires that the user is signed out, within five
        // seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> cleanedUp[0] = true);
        assertTrue(AppTestSupport.waitFor(() -> cleanedUp[0] && !AuthenticationHelper.isAuthenticated(), 5000));
    }
}
