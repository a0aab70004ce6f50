package com.pelnenix.bearing.client.navigator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.account.MyAccountController;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.eventguide.controller.MyNotesListFragment;
import com.pelnenix.bearing.client.eventguide.map.MapDispatchHelper;
import com.pelnenix.bearing.widget.GuideActivity;
import com.cvent.pollingsdk.view.PollingSDKActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job B1: Navigator.openUrl for each kind of url, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {

    @After
    public void tearDown() {
        EventCompassTest.leaveEvent();
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next screen the app starts (some start after a hub request). */
    private static Intent started() {
        Intent[] intent = {null};
        AppTestSupport.waitFor(() -> (intent[0] = next()) != null, 10000);
        return intent[0];
    }

    /** Opens the url as a launch item would; returns the center screen's texts once it shows the class. */
    private static String open(GuideActivity guide, String url, Class<? extends Fragment> shown) {
        assertTrue(url, Navigator.getInstance().openUrl(url, guide));
        assertTrue(url, AppTestSupport.waitFor(() -> shown.isInstance(EventCompassTest.center(guide)), 5000));
        AppTestSupport.pump(300);
        return AppTestSupport.viewTexts(EventCompassTest.center(guide).getView());
    }

    @Test
    public void eachKindOfUrlOpensItsTarget() throws Exception {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        while (next() != null) { }

        assertTrue(open(guide, "nx://notes", MyNotesListFragment.class).contains("Please log in to use notes"));
        // Maps: the list of the event's maps, a map with a marked location, a location, a mappable.
        assertEquals("Warehouse A\nWarehouse B\nAround the quay\n", open(guide, "nx://map", MapDispatchHelper.class));
        assertEquals("Dock Room (marked)\nMain Stage\n", open(guide, "nx://detail?tableName=maps&oid=map-hall-a&locationOids=loc-dock-room", MapDispatchHelper.class));
        assertTrue(open(guide, "nx://detail?tableName=locations&oid=loc-loft", MapDispatchHelper.class).startsWith("The Loft (marked)\n"));
        assertTrue(open(guide, "nx://mapToMappable?tableName=activities&oid=act-keynote", MapDispatchHelper.class).startsWith("Main Stage (marked)\n"));

        assertTrue(Navigator.getInstance().openUrl("nx://userEdit/?url=profile", guide));
        Intent intent = started();
        assertEquals(MyAccountController.class.getName(), intent.getComponent().getClassName());
        assertEquals("profile", intent.getStringExtra("url"));

        assertTrue(Navigator.getInstance().openUrl("HTTP://example.com/page", guide));
        intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/page", intent.getDataString());

        assertTrue(Navigator.getInstance().openUrl("mailto:info@example.com?cc=a@example.com&bcc=b@example.com&subject=Hello%20there&body=See%20you", guide));
        intent = started();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto info@example.com", intent.getScheme() + " " + intent.getData().getSchemeSpecificPart());
        assertEquals("a@example.com|b@example.com|Hello there|See you", intent.getStringExtra(Intent.EXTRA_CC) + "|"
                + intent.getStringExtra(Intent.EXTRA_BCC) + "|" + intent.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + intent.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(Navigator.getInstance().openUrl("tel:+4612345", guide));
        intent = started();
        assertEquals(Intent.ACTION_DIAL + " tel:+4612345", intent.getAction() + " " + intent.getDataString());

        assertTrue(Navigator.getInstance().openUrl("nx://survey?external_id=5103&oid=srv-booth-leads", guide));
        assertEquals(PollingSDKActivity.class.getName(), started().getComponent().getClassName());

        // A pdf is downloaded from the hub, then opened in a pdf viewer.
        Map<String, Object> asset = new HashMap<>();
        asset.put("oid", "ast-visitor-guide");
        asset.put("asset_type", "pdf");
        asset.put("name", "Visitor guide");
        AppTestSupport.hub().changeRow("evt-harbor-2026", "assets", asset);
        assertTrue(Navigator.getInstance().openUrl(AppTestSupport.hub().getBaseUrl() + "/documents/evt-harbor-2026/ast-visitor-guide.pdf", guide));
        Intent viewer = started();
        assertEquals("application/pdf", viewer.getType());
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(viewer.getData().getPath()).toPath()), "ISO-8859-1").contains("(Visitor guide)"));

        // A name with no class is not mapped: nothing opens.
        assertFalse(Navigator.getInstance().openUrl("nx://nosuchscreen", guide));
        AppTestSupport.pump(300);
        assertNull(next());
    }

    @Test
    public void urlTypesQueriesAndMappingRules() {
        AppTestSupport.hub();
        assertEquals(NavigationType.EMAIL, NavigationType.typeForUrl("MAILTO:a@example.com"));
        assertEquals(NavigationType.TEL, NavigationType.typeForUrl("tel:123"));
        assertEquals(NavigationType.WEB, NavigationType.typeForUrl("https://example.com/a.pdf.html"));
        assertEquals(NavigationType.PDF, NavigationType.typeForUrl("https://example.com/files/A.PDF?x=1"));
        assertEquals(NavigationType.SURVEY, NavigationType.typeForUrl("nx://survey?external_id=1"));
        assertEquals(NavigationType.MAP_DETAIL, NavigationType.typeForUrl("nx://detail?tableName=maps&oid=m"));
        assertEquals(NavigationType.IMAGE_MAP_DETAIL, NavigationType.typeForUrl("nx://detail?tableName=locations&oid=l"));
        assertEquals(NavigationType.FRAGMENT, NavigationType.typeForUrl(" nx://detail?tableName=activities&oid=a"));
        assertEquals(NavigationType.ACTIVITY, NavigationType.typeForUrl("nx://authentication"));
        for (String invalid : new String[] {null, "", "ftp://example.com", "home", "nx://nosuch"}) {
            assertEquals(invalid, NavigationType.INVALID, NavigationType.typeForUrl(invalid));
        }
        assertTrue(NavigationType.isClickUrl("nx://click/promo") && !NavigationType.isClickUrl("nx://clicks"));
        assertTrue(NavigationType.isSameAuthorityUrl("nx://mySchedule?tab=1", "nx://mySchedule") && !NavigationType.isSameAuthorityUrl("nx://a", "http://a"));
        assertNull(UrlMap.getInstance().fragmentClassForName("NoSuchFragment"));

        // Query parameters become the bundle: commas make lists except in title and listName, a
        // click url adds its short name, and the caller's extras ride along with the active event
        // taken out to the top.
        Bundle extras = new Bundle();
        extras.putString("from", "push");
        extras.putParcelable("com.pelnenix.activeEvent", new Bundle());
        Bundle bundle = Navigator.buildBundle("nx://click/promo?ids=1,2&one=3&title=a,b&listName=Give,Carry&e=%20x", extras);
        assertArrayEquals(new String[] {"1", "2"}, bundle.getStringArray("ids"));
        assertEquals("3|a,b|Give,Carry| x|promo", bundle.getString("one") + "|" + bundle.getString("title") + "|"
                + bundle.getString("listName") + "|" + bundle.getString("e") + "|" + bundle.getString("clickShortName"));
        assertEquals("push", bundle.getBundle("com.pelnenix.extraData").getString("from"));
        assertFalse(bundle.getBundle("com.pelnenix.extraData").containsKey("com.pelnenix.activeEvent"));
        assertTrue(bundle.containsKey("com.pelnenix.activeEvent"));
        assertNull(Navigator.buildBundle("nx://notes", null));
        assertEquals("nx://list?a=1", NavigatorUrl.strip("nx://list?a=1&context=x", "context"));
        assertTrue(NavigatorUrl.parseQueryParameters("nx://x?a b").isEmpty());
    }
}
