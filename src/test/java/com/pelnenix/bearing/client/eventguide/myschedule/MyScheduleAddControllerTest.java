/*
 * Tests the personal appointment screen opened from my schedule. openMySchedule signs in and shows
 * the first day. The screen is started for result, so launchAddScreen launches it from the
 * recorded intent and keeps that intent in request, and returnFrom hands the finished screen's
 * result back with the same request. The first test adds an appointment with one invitee, edits it
 * and deletes it, checking the schedule rows, the local tables and the hub store. The second
 * checks the default start time, the name check and the limit of nine invitees.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragment;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleTabsFragment;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.widget.GuideActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.EVENT;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.open;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.page;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.rows;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.showDay;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragmentTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job E4: a personal appointment added, edited and deleted from my schedule, with an invitee. */
@RunWith(RobolectricTestRunner.class)
public class MyScheduleAddControllerTest {

    /**
     * Fields set by openMySchedule and launchAddScreen and read by the helpers called later in the
     * same test, so those two must run first.
     */
    private GuideActivity guide;
    private ScheduleFragment mine;
    /**
     * Intent of the last screen started for result; returnFrom pairs the result with it.
     */
    private Intent request;

    @After
    public void leave() {
        EventCompassTest.leaveEvent();
        // Clears every schedule item in the hub store so appointments do not outlive the test.
        AppTestSupport.hub().store().list("schedule_items").clear();
    }

    /** Signed in, on my schedule's first day. */
    private void openMySchedule() {
        guide = EventCompassTest.enterEventSignedIn(EVENT, "ada@example.com", "harbor123");
        ScheduleTabsFragment tabs = open(guide, "nx://mySchedule");
        // Tab index 1 of the schedule tabs; day 0 must list the seeded lunch before anything else
        // runs.
        mine = page(tabs, 1);
        showDay(mine, 0);
        assertTrue(waitForRows(mine, "Lunch with Portline", true));
    }

    /** Launches the appointment screen the app asked for and waits for its form. */
    private MyScheduleAddController launchAddScreen() {
        // Takes the next recorded start-for-result from the guide. If none is pending this ends in
        // a NullPointerException, so the tap that starts the screen must come first.
        request = shadowOf(guide).getNextStartedActivityForResult().intent;
        MyScheduleAddController screen = AppTestSupport.launch(MyScheduleAddController.class, request);
        assertTrue(AppTestSupport.waitFor(() -> screen.findViewById(R.id.my_schedule_add_name) != null, 10000));
        return screen;
    }

    private MyScheduleAddController tapAddAppointment() {
        shadowOf(guide).clickMenuItem(R.id.action_add);
        return launchAddScreen();
    }

    /** Passes the closed screen's result back to the schedule, as the system does. */
    private void returnFrom(Activity screen) {
        assertTrue(AppTestSupport.waitFor(screen::isFinishing, 5000));
        // Robolectric does not route a finished activity's result to its caller, so the result
        // code and data are delivered by hand.
        shadowOf(guide).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Picks May 13, or 3:30 PM for the start and 4:30 PM for the end, in the picker the button opens. */
    private static void pick(int button, Activity screen) {
        // The dialog type decides the action. A date picker gets May 13, 2026 through its listener
        // (Calendar.MAY is month 4, counted from zero). A time picker is set to 15:30 for the
        // start-time button and to 16:30 for any other button, then confirmed.
        screen.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof DatePickerDialog) {
            shadowOf((DatePickerDialog) dialog).getOnDateSetListenerCallback().onDateSet(null, 2026, Calendar.MAY, 13);
        } else {
            ((TimePickerDialog) dialog).updateTime(button == R.id.my_schedule_add_start_time ? 15 : 16, 30);
            ((TimePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /** The invitee screen's attendee list (the event's other attendees), once it shows. */
    private static ListView attendeeList(Activity screen) {
        // Waits until the list exists and holds exactly 4 entries before handing it back.
        assertTrue(AppTestSupport.waitFor(() -> screen.findViewById(android.R.id.list) != null
                && ((ListView) screen.findViewById(android.R.id.list)).getCount() == 4, 10000));
        return (ListView) screen.findViewById(android.R.id.list);
    }

    private static List<ScheduleItem> appointments(String name) {
        return SyncObject.findByCriteria(ScheduleItem.class, "name = ?", new String[]{name}, null);
    }

    @Test
    public void anAppointmentWithAnInviteeIsAddedEditedAndDeleted() {
        openMySchedule();
        MyScheduleAddController screen = tapAddAppointment();
        ((EditText) screen.findViewById(R.id.my_schedule_add_name)).setText("Berth planning chat");
        ((EditText) screen.findViewById(R.id.my_schedule_add_location)).setText("Dock Room bar");
        // All four fields are set through their pickers: May 13, from 3:30 to 4:30 PM.
        pick(R.id.my_schedule_add_start_date, screen);
        pick(R.id.my_schedule_add_start_time, screen);
        pick(R.id.my_schedule_add_end_date, screen);
        pick(R.id.my_schedule_add_end_time, screen);

        // Invite Maja from the attendee list.
        screen.findViewById(R.id.my_schedule_add_invite).performClick();
        ListView attendees = attendeeList(screen);
        assertEquals("Maja Koski", attendees.getItemAtPosition(1).toString());
        // Checks Maja at position 1; the second child of the list's parent is then clicked to
        // confirm the choice.
        attendees.performItemClick(attendees.getChildAt(1), 1, 1);
        ((android.view.ViewGroup) attendees.getParent()).getChildAt(1).performClick();
        assertTrue(AppTestSupport.waitFor(() -> screen.findViewById(R.id.my_schedule_add_invitees) != null
                && AppTestSupport.viewTexts(screen.findViewById(R.id.my_schedule_add_invitees)).contains("Maja Koski"), 10000));
        screen.findViewById(R.id.my_schedule_add_save).performClick();
        returnFrom(screen);

        ScheduleItem added = appointments("Berth planning chat").get(0);
        List<ScheduleItemInvitee> invitees = SyncObject.findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = ?", new String[]{added.getOid()}, null);
        // The invitee saved for the new item carries Maja's ident.
        assertEquals("maja.koski", invitees.get(0).getIdent());
        assertTrue(AppTestSupport.waitFor(() -> !AppTestSupport.hub().store().findAll("schedule_items", "oid", added.getOid()).isEmpty(), 10000));
        // The appointment appears under day index 1 with its times and location.
        showDay(mine, 1);
        assertTrue(waitForRows(mine, "3:00 PM|Berth planning chat 3:30 PM 4:30 PM Dock Room bar|", true));

        // Tapping the row edits it.
        clickRow("Berth planning chat");
        // The row tap starts the same screen for result again, now filled with the saved item.
        MyScheduleAddController edit = launchAddScreen();
        EditText name = (EditText) edit.findViewById(R.id.my_schedule_add_name);
        assertEquals("Berth planning chat", name.getText().toString());
        name.setText("Berth planning lunch");
        edit.findViewById(R.id.my_schedule_add_save).performClick();
        returnFrom(edit);
        assertTrue(waitForRows(mine, "Berth planning lunch 3:30 PM", true));
        // The renamed item keeps the first oid, so editing updates the row rather than adding a
        // new one.
        assertEquals(added.getOid(), appointments("Berth planning lunch").get(0).getOid());

        // And deletes it, after asking.
        clickRow("Berth planning lunch");
        MyScheduleAddController delete = launchAddScreen();
        delete.findViewById(R.id.my_schedule_add_delete).performClick();
        // Gives the confirmation dialog 300 ms to show; its positive button then performs the
        // delete.
        AppTestSupport.pump(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnFrom(delete);
        // The row, the local item and the hub's copy must all disappear.
        assertTrue(waitForRows(mine, "Berth planning", false));
        assertTrue(appointments("Berth planning lunch").isEmpty());
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.hub().store().findAll("schedule_items", "oid", added.getOid()).isEmpty(), 10000));
    }

    /**
     * Looks only at the RecyclerView's attached children, so the row must be on screen. It clicks
     * the first row whose text contains the string, and otherwise fails with the list of rows.
     */
    private void clickRow(String text) {
        android.support.v7.widget.RecyclerView list = mine.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppTestSupport.viewTexts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(mine));
    }

    @Test
    public void aNewAppointmentStartsOnAQuarterHourNeedsANameAndInvitesAtMostNine() throws Exception {
        openMySchedule();
        MyScheduleAddController screen = tapAddAppointment();
        // The start comes from the intent extra startDateTime, read in Stockholm time; 0 is only
        // the fallback when the extra is absent.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Europe/Stockholm"));
        start.setTimeInMillis(screen.getIntent().getLongExtra("startDateTime", 0));
        assertEquals(0, start.get(Calendar.MINUTE) % 15);
        assertEquals(0, start.get(Calendar.SECOND));
        // && binds tighter than ||, so this accepts any time on the 12th, or only hour 0 on the
        // 13th, where a start just past midnight lands.
        assertTrue(start.get(Calendar.DAY_OF_MONTH) == 12 || start.get(Calendar.DAY_OF_MONTH) == 13 && start.get(Calendar.HOUR_OF_DAY) == 0);

        screen.findViewById(R.id.my_schedule_add_save).performClick();
        // Saving without a name shows a toast and keeps the screen open.
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Eight invited already: one more attendee can be checked, a second is refused.
        Map<String, JSONObject> invitations = screen.getInvitations();
        // Writes 8 invitations straight into the map that getInvitations returns; the later size
        // of 9 shows that this is the map the screen itself updates.
        for (int i = 0; i < 8; i++) {
            invitations.put("att-guest-" + i, new JSONObject().put("ident", "guest" + i));
        }
        screen.findViewById(R.id.my_schedule_add_invite).performClick();
        ListView attendees = attendeeList(screen);
        // Worked limit: the 8 seeded invitations plus item 0 make 9, so item 0 is checked and item
        // 1, which would be a tenth, is refused with a toast.
        for (int i = 0; i < 2; i++) {
            attendees.performItemClick(attendees.getChildAt(i), i, i);
        }
        assertTrue(attendees.isItemChecked(0));
        assertFalse(attendees.isItemChecked(1));
        assertEquals("You can invite at most 9 attendees", ShadowToast.getTextOfLatestToast());
        ((android.view.ViewGroup) attendees.getParent()).getChildAt(1).performClick();
        // After the confirm, the map holds the 8 seeded invitations and the one accepted.
        assertEquals(9, invitations.size());
        // Waits for the form's invite button to be back before tapping it again.
        assertTrue(AppTestSupport.waitFor(() -> screen.findViewById(R.id.my_schedule_add_invite) != null, 5000));

        // With nine, the invite button refuses to open the list.
        ShadowToast.reset();
        // ShadowToast.reset above cleared the older toast, so this toast can only come from the
        // second tap.
        screen.findViewById(R.id.my_schedule_add_invite).performClick();
        assertEquals("You can invite at most 9 attendees", ShadowToast.getTextOfLatestToast());
    }
}
