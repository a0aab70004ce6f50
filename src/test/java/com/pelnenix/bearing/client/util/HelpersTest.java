/*
 * Pins the rules of several shared helpers with plain inputs and expected outputs: the order of a
 * full name, parsing of sync dates and the end-exclusive time window, which urls NXLinkify turns
 * into working links and how it splits a mailto link, where a schedule row places its icon and
 * toggle after layout, and how model classes are found by relative name. The tests share no state.
 */
package com.pelnenix.bearing.client.util;

import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.view.ScheduleLayoutNue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import static org.junit.Assert.*;

/** Job J3: the rules of the shared helpers the jobs call. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void fullNameFollowsTheDisplayOrder() {
        // Two arguments give first name, then last.
        assertEquals("Ada Lindqvist", new FullName("Ada", "Lindqvist").toString());
        // The int argument picks the format: with 201 the last name comes first, with 0 the
        // initials, upper-cased even from a lower-case first name.
        assertEquals("Lindqvist, Ada", new FullName("Ada", "Lindqvist", 201).toString());
        assertEquals("AL", new FullName("ada", "Lindqvist", 0).toString());
        assertEquals("a different display name wins", "Dr. Ada", new FullName("Ada", "Lindqvist", "Dr. Ada").toString());
        // With a null last name only the first name remains, with no separator left over.
        assertEquals("one part falls back to itself", "Ada", new FullName("Ada", null).toString());
    }

    @Test
    public void syncDatesAreUtcUnlessAZoneIsGiven() {
        long noonUtc = 1778587200000L; // 2026-05-12 12:00:00 UTC
        // Without a zone, a time without an offset is read as UTC.
        assertEquals(noonUtc, SyncDateHelper.getDate("2026-05-12 12:00:00.000", null).getTime());
        assertEquals("Zulu form", noonUtc, SyncDateHelper.getDate("2026-05-12T12:00:00Z", null).getTime());
        // Stockholm is on summer time in May, two hours ahead of UTC, so its local noon is 10:00
        // UTC.
        assertEquals(noonUtc - 2 * 3600000L, SyncDateHelper.getDate("2026-05-12 12:00:00.000", TimeZone.getTimeZone("Europe/Stockholm")).getTime());
        // A date without a time is midnight UTC, twelve hours before noon.
        assertEquals("date only", noonUtc - 12 * 3600000L, SyncDateHelper.getDate("2026-05-12", null).getTime());
        // Unparseable text gives null rather than an exception.
        assertNull(SyncDateHelper.getDate("soon", null));
        // With the window opening at midnight, an end one millisecond after noon includes noon,
        // and an end at noon does not.
        assertTrue(SyncDateHelper.isTimeWithinWindow(noonUtc, "2026-05-12", "2026-05-12 12:00:00.001", null));
        assertFalse("the end is not in the window", SyncDateHelper.isTimeWithinWindow(noonUtc, "2026-05-12", "2026-05-12 12:00:00.000", null));
    }

    @Test
    public void nxLinkifyMakesLinksOfSupportedUrlsOnly() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // Both anchors become NXLink spans; the ftp one is an InvalidLink, which getSpans returns
        // with the others because it is an NXLink too.
        NXLinkify.setDescription("See <a href=\"nx://activities\">the schedule</a> or <a href=\"ftp://x\">this</a>.", view,
                RuntimeEnvironment.getApplication());
        Spanned text = (Spanned) view.getText();
        NXLink[] links = text.getSpans(0, text.length(), NXLink.class);
        assertEquals(2, links.length);
        assertEquals("nx://activities", links[0].getUrl());
        assertFalse(links[0] instanceof InvalidLink);
        assertTrue("ftp is not supported", links[1] instanceof InvalidLink);
        // The anchor text stays in the displayed text.
        assertTrue(text.toString().contains("the schedule"));

        NXLinkify.setDescription("<a href=\"nx://activities\">x</a>", view, RuntimeEnvironment.getApplication(), false);
        Spanned noNx = (Spanned) view.getText();
        assertTrue(noNx.getSpans(0, noNx.length(), NXLink.class)[0] instanceof InvalidLink);

        // The query is split on & and =; body has no = and so no value.
        NXLinkify.MailtoLinkParts mail = NXLinkify.parse("mailto:a@example.com?cc=b@example.com&subject=Hi&body");
        assertEquals("a@example.com", mail.getTo());
        assertEquals("b@example.com", mail.getCc());
        assertEquals("Hi", mail.getSubject());
        assertNull("a field without a value is left out", mail.getBody());
    }

    @Test
    public void scheduleRowsKeepTheIconAtTheDividerAndTheToggleAtTheirRightEdge() {
        // Inflated with a null parent, so only the row's own layout rules apply.
        ScheduleLayoutNue row = (ScheduleLayoutNue) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.list_item_schedule_nue, null);
        ((TextView) row.findViewById(R.id.list_name)).setText("Routing containers with graphs, queues and a great deal of patience");
        ((TextView) row.findViewById(R.id.list_start_time)).setText("9:00 AM");
        ((TextView) row.findViewById(R.id.list_end_time)).setText("10:00 AM");
        View icon = row.findViewById(R.id.list_item_async_image);
        icon.setVisibility(View.VISIBLE);
        row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Child positions are relative to the row, so the 24 px offset does not enter the expected
        // values.
        row.layout(24, 0, 344, row.getMeasuredHeight()); // inside a parent's 24 px margin
        assertEquals("the icon ends at the divider, as the times do", row.findViewById(R.id.list_start_time).getRight(), icon.getRight());
        View toggle = row.findViewById(R.id.list_add_schedule);
        // The toggle's right edge is the row's width of 320, minus its right padding, minus the
        // toggle's right margin.
        assertEquals(320 - row.getPaddingRight() - ((ViewGroup.MarginLayoutParams) toggle.getLayoutParams()).rightMargin, toggle.getRight());
    }

    @Test
    public void classUtilityFindsModelsByRelativeName() {
        // Looking up "Activity" returns Session, the model used for activities.
        assertEquals("Activity is the session model", Session.class, ClassUtility.classWithRelativeString("Activity"));
        // A trailing .class on the name is accepted.
        assertEquals(Session.class, ClassUtility.classWithRelativeString("Session.class"));
        // An unknown name gives null.
        assertNull(ClassUtility.classWithRelativeString("NoSuchModel"));
    }
}
