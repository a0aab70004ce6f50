/*
 * Drives a signed-in guide to the detail page of the person with oid per-tomas and checks both
 * what the page shows and what its taps do. The test opens the page through a Navigator URL and
 * polls until the fragment and its name view are present. It then reads the page text, the
 * visibility of the social buttons, the intent the address row starts and the local bookmark
 * store. Last, it goes through the note editor and checks the hub's note store and the note
 * toggle. The private rowWithText finds the view that holds the address.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.view.CustomToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job D3: a speaker's page shows the main section, social links, contact rows, custom fields and
 * sessions; the address opens a map app; the bookmark and a note are stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class PersonDetailFragmentTest {

    @After
    public void tearDown() {
        // JUnit runs this after each test, even when an assertion has failed, so the event entered
        // by enterEventSignedIn is left each time.
        EventCompassTest.leaveEvent();
    }

    /**
     * Depth-first search that checks the root before its children, and the children in index
     * order. It returns the first TextView whose whole text equals the given string, so a partial
     * match does not count, and it returns null when nothing matches.
     */
    private static View rowWithText(View root, String text) {
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = rowWithText(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void speakerPageShowsContactAndCustomFieldsAndStoresTheBookmark() {
        // Signs in with these credentials while entering the event; the returned activity hosts
        // the pages opened below.
        GuideActivity guide = EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "ada@example.com", "harbor123");
        Navigator.getInstance().openUrl("nx://detail?tableName=people&oid=per-tomas", guide);
        // Waits up to 5000 ms for the centre fragment to be a PersonDetailFragment and for its
        // name view to exist, so the text read below comes from a page that has its views.
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof PersonDetailFragment
                && guide.findViewById(R.id.view_person_detail_name) != null, 5000));
        Fragment page = EventCompassTest.center(guide);
        // All of the page's view texts as one string, so each expected value is checked with
        // contains, and a failure message carries the whole string.
        String shown = AppTestSupport.viewTexts(page.getView());
        for (String expected : new String[]{"Tomás Ruiz", "Security Lead", "Portline", "+46 31 555 0142", "https://portline.example/security",
                "Languages", "Spanish, Swedish, English", "Office hours", "Securing the cranes"}) {
            assertTrue(expected + " in " + shown, shown.contains(expected));
        }
        // The Facebook button must be GONE, not just INVISIBLE, while the LinkedIn one is visible.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.detail_linkedin_button).getVisibility());
        assertEquals(View.GONE, page.getView().findViewById(R.id.detail_facebook_button).getVisibility());

        // The address row hands the address to the device's map app.
        Application app = RuntimeEnvironment.getApplication();
        // Registers an activity in Robolectric's package manager with a filter for VIEW intents on
        // the geo scheme in the default category, so such an intent has an activity to resolve to
        // when the row is tapped.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        // Drains every activity start recorded so far, so the getNextStartedActivity call after
        // the click returns the start that the click caused.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        // Finds the address TextView by its exact text; if the address is not shown, row is null
        // and the loop below throws a NullPointerException.
        View row = rowWithText(page.getView(), "Portline HQ, Skeppsbron 4, Gothenburg");
        // Climbs to the item view whose parent is the RecyclerView, so the click goes to the whole
        // list row rather than to the inner text.
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started intent must carry a geo URI whose q query parameter is the address exactly
        // as shown.
        assertEquals("geo", started.getData().getScheme());
        assertEquals("Portline HQ, Skeppsbron 4, Gothenburg", started.getData().getQueryParameter("q"));

        // Bookmark, and a note written in the note editor: kept here and at the hub.
        page.getView().findViewById(R.id.view_person_detail_buttonbar_bookmark).performClick();
        // Lets the bookmark work run for 300 ms before the local store is read.
        AppTestSupport.pump(300);
        // Checks the stored bookmark for table people and this oid, not the button state.
        assertTrue(new BookmarkHelper().isBookmarked("people", "per-tomas"));
        page.getView().findViewById(R.id.view_person_detail_buttonbar_note).performClick();
        // The note button replaces the centre fragment with MyNoteEditFragment, and the wait also
        // requires its text field to exist before any typing.
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof MyNoteEditFragment
                && guide.findViewById(R.id.note_edit_text) != null, 5000));
        ((EditText) guide.findViewById(R.id.note_edit_text)).setText("Ask about crane firmware signing");
        guide.findViewById(R.id.note_edit_save).performClick();
        // Waits up to 10 s for two things together: the hub holds exactly one note with this
        // message, and the guide is back on a person page with a view. A second saved copy would
        // fail the size check.
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.hub().store().findAll("notes", "message", "Ask about crane firmware signing").size() == 1
                && EventCompassTest.center(guide) instanceof PersonDetailFragment && EventCompassTest.center(guide).getView() != null, 10000));
        // Reads the note toggle from the current centre fragment rather than from the earlier page
        // reference; it must be checked once the note exists.
        assertTrue(((CustomToggleButton) EventCompassTest.center(guide).getView().findViewById(R.id.view_person_detail_buttonbar_note)).isChecked());
    }
}
