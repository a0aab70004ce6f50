/*
 * Checks the signed-in user's notes screen. Two notes are shared through the social sharing
 * handler and awaited at the hub; the list, opened by URL, must then show each note with the name
 * of the item it is about. Within a row, the text view opens the note detail and the context view
 * opens the item's detail. The export menu item starts a chooser wrapping a mailto intent whose
 * subject and body carry the notes and a link to the item. Last, a long press starts the action
 * mode with one selection, and its delete removes the note locally and at the hub.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.socialsharing.SharedItem;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job C4: the signed-in user's notes; a tap opens the note or its context; multi-select delete; export by email. */
@RunWith(RobolectricTestRunner.class)
public class MyNotesListFragmentTest {

    @After
    public void signOut() {
        AuthenticationHelper.clearAccessToken();
    }

    /**
     * Builds a note share for the given table and oid and hands it to the sharing handler;
     * hubHasNote is then polled to see it arrive.
     */
    private static void note(String table, String oid, String message) {
        SharedItem note = new SharedItem();
        note.setEntityTableName(table);
        note.setEntityOid(oid);
        note.setShareType(CompassItem.ShareType.NOTE);
        note.setMessage(message);
        new SocialSharingHandler().share(note);
    }

    private static boolean hubHasNote(String message) {
        // Exactly one matching note is required, so a duplicate at the hub counts as not there.
        return AppTestSupport.hub().store().findAll("notes", "message", message).size() == 1;
    }

    /** The list row view (as shown) of the note with the message. */
    private static View row(GuideActivity guide, String message) {
        ListView list = (ListView) guide.findViewById(android.R.id.list);
        // Only laid-out children are searched, so a note outside the visible rows fails with the
        // list's texts in the error.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppTestSupport.viewTexts(list.getChildAt(i)).contains(message)) return list.getChildAt(i);
        }
        throw new AssertionError("no note " + message + " in " + AppTestSupport.viewTexts(list));
    }

    private static void openNotes(GuideActivity guide, String expected) {
        // Waits up to 5 s for both the notes fragment and the expected text, which shows that the
        // list has loaded its notes.
        Navigator.getInstance().openUrl("nx://notes", guide);
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof MyNotesListFragment
                && AppTestSupport.viewTexts(guide.findViewById(android.R.id.list)).contains(expected), 5000));
    }

    @Test
    public void notesOpenDeleteAndExportByEmail() {
        GuideActivity guide = EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "ben@example.com", "booth42");
        note("organizations", "org-portline", "Bring the berth plan");
        note("people", "per-nadia", "Ask about hull sensors");
        // Both notes must reach the hub before the list is opened.
        assertTrue(AppTestSupport.waitFor(() -> hubHasNote("Bring the berth plan") && hubHasNote("Ask about hull sensors"), 10000));

        openNotes(guide, "Ask about hull sensors");
        String rows = AppTestSupport.viewTexts(guide.findViewById(android.R.id.list));
        assertTrue(rows, rows.contains("Bring the berth plan") && rows.contains("Portline") && rows.contains("Nadia Berg"));

        // The text opens the note, the context its item.
        row(guide, "Bring the berth plan").findViewById(R.id.cc_my_notes_text).performClick();
        assertTrue(AppTestSupport.waitFor(() -> EventCompassTest.center(guide) instanceof MyNoteDetailFragment
                && AppTestSupport.viewTexts(EventCompassTest.center(guide).getView()).contains("Portline\n"), 5000));
        guide.onBackPressed();
        // Back returns to the list; the pump gives it time to be shown again before the next row
        // lookup.
        AppTestSupport.pump(300);
        row(guide, "Bring the berth plan").findViewById(R.id.cc_my_notes_context).performClick();
        assertTrue(CustomListFragmentTest.detailOpens(guide, "org-portline"));
        guide.onBackPressed();
        AppTestSupport.pump(300);

        // Export: a mail chooser with the notes as the HTML body.
        guide.supportInvalidateOptionsMenu();
        AppTestSupport.pump(100);
        assertTrue("signed in: " + AuthenticationHelper.isAuthenticated(), shadowOf(guide).getOptionsMenu().findItem(R.id.action_export).isVisible());
        shadowOf(guide).clickMenuItem(R.id.action_export);
        // The started activity is a chooser, and the mail intent is read from its EXTRA_INTENT.
        Intent mail = shadowOf(guide).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("My notes from Harbor Tech Summit 2026", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body must carry both notes and the item's web path, with the space in the event path
        // encoded as %20.
        assertTrue(body, body.contains("Bring the berth plan") && body.contains("Ask about hull sensors")
                && body.contains("/Harbor%20Summit/exhibitor/org-portline"));

        // A long press selects; delete removes the selected note here and at the hub.
        MyNotesListFragment notes = (MyNotesListFragment) EventCompassTest.center(guide);
        row(guide, "Bring the berth plan").findViewById(R.id.cc_my_notes_text).performLongClick();
        // mActionMode is read directly; one long press selects exactly one note.
        assertEquals("1 selected", String.valueOf(notes.mActionMode.getTitle()));
        notes.mActionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Delete ends the action mode, which leaves the field null.
        assertNull(notes.mActionMode);
        // Removal at the hub is awaited before the list's texts are read.
        assertTrue(AppTestSupport.waitFor(() -> !hubHasNote("Bring the berth plan"), 10000));
        rows = AppTestSupport.viewTexts(guide.findViewById(android.R.id.list));
        assertTrue(rows, !rows.contains("Bring the berth plan") && rows.contains("Ask about hull sensors"));
    }
}
