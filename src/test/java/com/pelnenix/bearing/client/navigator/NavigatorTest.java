/*
 * Exercises Navigator.openUrl on each kind of url inside an entered event. Some urls swap the
 * center fragment, which show() waits for and reads back as text. Others start an activity, which
 * start() takes from Robolectric's started-activity queue and renders as component or action, then
 * data, type and sorted extras. The second test checks NavigationType.typeForUrl on a list of
 * urls, click-url detection, a missing UrlMap name, how buildBundle turns queries and extras into
 * a Bundle, and NavigatorUrl.strip. tearDown leaves the event after each test.
 */
package com.pelnenix.bearing.client.navigator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.account.MyAccountController;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.eventguide.controller.MyNotesListFragment;
import com.pelnenix.bearing.client.eventguide.map.MapDispatchHelper;
import com.pelnenix.bearing.client.eventguide.sync.SyncTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;
import com.cvent.pollingsdk.view.PollingSDKActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job B1: Navigator.openUrl for each kind of url, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {

    @After
    public void tearDown() {
        EventCompassTest.leaveEvent();
    }

    /**
     * Takes the oldest intent Robolectric recorded as started, or null once that queue is empty.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the url as a row would; describes the screen the app then starts (some start after a hub request). */
    private static String start(GuideActivity guide, String url) {
        assertTrue(url, Navigator.getInstance().openUrl(url, guide));
        Intent[] intent = {null};
        // Polls because some urls start their screen only after a hub request.
        assertTrue(url, AppTestSupport.waitFor(() -> (intent[0] = next()) != null, 10000));
        Intent i = intent[0];
        // A TreeMap sorts the extras by key, so the string does not depend on the order the Bundle
        // holds them in.
        java.util.Map<String, Object> extras = new java.util.TreeMap<>();
        for (String key : i.getExtras() == null ? new java.util.HashSet<String>() : i.getExtras().keySet()) {
            extras.put(key, i.getExtras().get(key));
        }
        // For example, a tel url gives "android.intent.action.DIAL tel:+4612345 null": the action
        // stands in front because there is no component, then come the data and a null type, with
        // no extras part.
        return (i.getComponent() != null ? i.getComponent().getClassName() : i.getAction()) + " " + i.getData() + " "
                + i.getType() + (extras.isEmpty() ? "" : " " + extras);
    }

    /** Opens the url; the texts of the center screen once it is of the class. */
    private static String show(GuideActivity guide, String url, Class<? extends Fragment> shown) {
        assertTrue(url, Navigator.getInstance().openUrl(url, guide));
        // Waits until the center fragment is of the wanted class, then pumps 300 ms so its views
        // are filled before their texts are read.
        assertTrue(url, AppTestSupport.waitFor(() -> shown.isInstance(EventCompassTest.center(guide)), 5000));
        AppTestSupport.pump(300);
        return AppTestSupport.viewTexts(EventCompassTest.center(guide).getView());
    }

    @Test
    public void eachKindOfUrlOpensItsTarget() throws Exception {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        // Drains the intents started while entering the event, so each start() sees only its own.
        while (next() != null) { }

        assertTrue(show(guide, "nx://notes", MyNotesListFragment.class).contains("Please log in to use notes"));
        assertEquals("Warehouse A\nWarehouse B\nAround the quay\n", show(guide, "nx://map", MapDispatchHelper.class));
        assertEquals("Dock Room (marked)\nMain Stage\n", show(guide, "nx://detail?tableName=maps&oid=map-hall-a&locationOids=loc-dock-room", MapDispatchHelper.class));
        assertTrue(show(guide, "nx://detail?tableName=locations&oid=loc-loft", MapDispatchHelper.class).startsWith("The Loft (marked)\n"));
        assertTrue(show(guide, "nx://mapToMappable?tableName=activities&oid=act-keynote", MapDispatchHelper.class).startsWith("Main Stage (marked)\n"));

        assertEquals(MyAccountController.class.getName() + " null null {url=profile}", start(guide, "nx://userEdit/?url=profile"));
        // The upper-case HTTP scheme appears lower-cased in the intent's data.
        assertEquals("android.intent.action.VIEW http://example.com/page null", start(guide, "HTTP://example.com/page"));
        // mailto query parameters become SENDTO extras: the @ in the address is percent-encoded,
        // and %20 in the subject and body is decoded.
        assertEquals("android.intent.action.SENDTO mailto:info%40example.com null {android.intent.extra.BCC=b@example.com, "
                + "android.intent.extra.CC=a@example.com, android.intent.extra.SUBJECT=Hello there, android.intent.extra.TEXT=See you}",
                start(guide, "mailto:info@example.com?cc=a@example.com&bcc=b@example.com&subject=Hello%20there&body=See%20you"));
        assertEquals("android.intent.action.DIAL tel:+4612345 null", start(guide, "tel:+4612345"));
        // Opened without an activity, the intent must carry FLAG_ACTIVITY_NEW_TASK, which is
        // checked on the next started intent.
        assertTrue(Navigator.getInstance().openUrl("mailto:info@example.com")); // from the application context
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, next().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(PollingSDKActivity.class.getName() + " null null", start(guide, "nx://survey?external_id=5103&oid=srv-booth-leads"));

        // A path that is not a pdf is not requested, so no download dialog waits for it.
        assertTrue(Navigator.getInstance().openUrl("https://example.com/guide.PDF", guide));
        AppTestSupport.pump(300);
        assertNull(guide.getSupportFragmentManager().findFragmentByTag("progress_indicator"));

        // A pdf is downloaded from the hub, then handed to a pdf viewer.
        AppTestSupport.hub().changeRow("evt-harbor-2026", "assets", SyncTestSupport.row("ast-guide", "asset_type", "pdf", "name", "Visitor guide"));
        // The hub serves the asset named by the row just changed, and start() waits for the viewer
        // intent that follows the download.
        String pdf = start(guide, AppTestSupport.hub().getBaseUrl() + "/documents/evt-harbor-2026/ast-guide.pdf");
        assertTrue(pdf, pdf.startsWith("android.intent.action.VIEW file://") && pdf.endsWith(" application/pdf"));
        assertTrue(new String(Files.readAllBytes(Paths.get(pdf.split(" ")[1].substring(7))), "ISO-8859-1").contains("(Visitor guide)"));

        assertFalse("a name with no class is not mapped", Navigator.getInstance().openUrl("nx://nosuchscreen", guide));
        AppTestSupport.pump(300);
        // No intent may follow the unmapped url.
        assertNull(next());
    }

    @Test
    public void urlTypesQueriesAndMappingRules() {
        AppTestSupport.hub();
        // The list covers case, a suffix after .pdf, a query, a leading space and null; for
        // example ".pdf.html" is WEB, "A.PDF?x=1" is PDF, and the url with a leading space is
        // FRAGMENT.
        String[] urls = {"MAILTO:a@example.com", "tel:123", "https://example.com/a.pdf.html", "https://example.com/A.PDF?x=1",
            "nx://survey?external_id=1", "nx://detail?tableName=maps&oid=m", "nx://detail?tableName=locations&oid=l",
            " nx://detail?tableName=activities&oid=a", "nx://authentication", null, "ftp://example.com", "home", "nx://nosuch"};
        StringBuilder types = new StringBuilder();
        for (String url : urls) {
            types.append(NavigationType.typeForUrl(url)).append(' ');
        }
        assertEquals("EMAIL TEL WEB PDF SURVEY MAP_DETAIL IMAGE_MAP_DETAIL FRAGMENT ACTIVITY INVALID INVALID INVALID INVALID ", types.toString());
        assertTrue(NavigationType.isClickUrl("nx://click/promo") && !NavigationType.isClickUrl("nx://clicks"));
        assertNull(UrlMap.getInstance().fragmentClassForName("NoSuchFragment"));

        // Query parameters become the bundle: commas make lists except in title and listName, a
        // click url adds its short name; the caller's extras ride along, the active event on top.
        Bundle extras = new Bundle();
        extras.putString("from", "push");
        extras.putParcelable("com.pelnenix.activeEvent", new Bundle());
        // Traced: ids=1,2 becomes a two-element array, title and listName keep their commas, %20x
        // decodes to " x", and promo becomes clickShortName.
        Bundle bundle = Navigator.buildBundle("nx://click/promo?ids=1,2&one=3&title=a,b&listName=Give,Carry&e=%20x", extras);
        assertArrayEquals(new String[] {"1", "2"}, bundle.getStringArray("ids"));
        // The caller's extras are nested under extraData with the active event taken out, and the
        // active event is put at the top level instead.
        assertEquals("3|a,b|Give,Carry| x|promo|push|false|true", bundle.getString("one") + "|" + bundle.getString("title") + "|"
                + bundle.getString("listName") + "|" + bundle.getString("e") + "|" + bundle.getString("clickShortName") + "|"
                + bundle.getBundle("com.pelnenix.extraData").getString("from") + "|"
                + bundle.getBundle("com.pelnenix.extraData").containsKey("com.pelnenix.activeEvent") + "|" + bundle.containsKey("com.pelnenix.activeEvent"));
        // A url with no query, opened with no extras, gives null rather than an empty Bundle.
        assertNull(Navigator.buildBundle("nx://notes", null));
        // strip removes the named parameter together with its "&", wherever it stands, and keeps
        // the rest in order.
        assertEquals("nx://list?a=1", NavigatorUrl.strip("nx://list?a=1&context=x", "context"));
        assertEquals("nx://list?a=1&b=2&c=3", NavigatorUrl.strip("nx://list?a=1&context=x&b=2&c=3", "context"));
        assertEquals("nx://list?b=2&c=3", NavigatorUrl.strip("nx://list?context=x&b=2&c=3", "context"));
    }
}
