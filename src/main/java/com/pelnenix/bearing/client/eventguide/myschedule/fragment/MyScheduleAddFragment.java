/*
 * Edits a personal appointment of the user's schedule. initModel builds a Model once from the
 * arguments. onViewCreated copies it into the fields and wires the buttons, and onDestroyView
 * copies the typed text back, so input survives the view being rebuilt after the invitee screen.
 * The date and time pickers change the start and end calendars in place, and a moved start pushes
 * the end along. save writes the ScheduleItem, matches its invitee rows to the host's invitations,
 * notifies MyScheduleHandler and finishes with RESULT_OK; delete asks for confirmation first.
 * Small listener classes hold the fragment and call its package-private methods.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.InvitationListContainer;
import com.pelnenix.bearing.client.eventguide.myschedule.InviteeListUpdateTask;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Adds or edits a personal appointment of the user's schedule: name, start and end (event time
 * zone), place, notes and invitees. A new appointment starts at the "startDateTime" argument; an
 * existing one comes as "schedule_item".
 */
public class MyScheduleAddFragment extends Fragment {
    private static final String TAG = MyScheduleAddFragment.class.getSimpleName();

    /**
     * The appointment being edited: its stored row (null while new), the name field, and start
     * and end in the event's time zone.
     */
    static class Model {
        /**
         * Non-null only when editing an existing appointment; delete visibility and save both
         * depend on it.
         */
        ScheduleItem scheduleItem;
        /**
         * Reassigned in each onViewCreated, because the view is inflated again whenever it is
         * rebuilt.
         */
        EditText eventName;
        Calendar startDateTime;
        Calendar endDateTime;
        /**
         * name, location and notes carry the text between view rebuilds; the fields are read
         * directly when saving.
         */
        String name;
        String location;
        String notes;

        ScheduleItem getScheduleItem() {
            return scheduleItem;
        }
    }

    final Model model = new Model();
    /**
     * Set by StartTimeClickListener; the time picker compares its view id with this value to tell
     * a start change from an end change.
     */
    int startTimeViewId;
    private EditText location;
    private EditText notes;
    /**
     * Keeps initModel from running again when the view is rebuilt, which would throw away edited
     * times.
     */
    private boolean initialized;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_my_schedule_add, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before the fields are filled, because they take their text from the model.
        if (!initialized) {
            initModel();
            initialized = true;
        }
        model.eventName = (EditText) view.findViewById(R.id.my_schedule_add_name);
        location = (EditText) view.findViewById(R.id.my_schedule_add_location);
        notes = (EditText) view.findViewById(R.id.my_schedule_add_notes);
        model.eventName.setText(model.name);
        location.setText(model.location);
        notes.setText(model.notes);

        view.findViewById(R.id.my_schedule_add_start_date).setOnClickListener(new StartDateClickListener(this));
        view.findViewById(R.id.my_schedule_add_start_time).setOnClickListener(new StartTimeClickListener(this));
        view.findViewById(R.id.my_schedule_add_end_date).setOnClickListener(new EndDateClickListener(this));
        view.findViewById(R.id.my_schedule_add_end_time).setOnClickListener(new EndTimeClickListener(this));
        view.findViewById(R.id.my_schedule_add_save).setOnClickListener(new SaveClickListener(this));
        View delete = view.findViewById(R.id.my_schedule_add_delete);
        // Deleting is offered only for an appointment that came in as "schedule_item".
        delete.setVisibility(model.scheduleItem != null ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new DeleteClickListener(this, new DeleteConfirmedListener(this)));
        View invite = view.findViewById(R.id.my_schedule_add_invite);
        // The invite button needs both the app setting and the event feature.
        invite.setVisibility(ApplicationSettings.isFeatureEnabled("attendee_appointments")
                && Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS) ? View.VISIBLE : View.GONE);
        invite.setOnClickListener(new InviteClickListener(this));
        // Needs getView, which is already set by the time onViewCreated runs.
        updateDateTimeButtons();

        // The invitee list is drawn only when the host keeps invitations, using the same map that
        // save later writes.
        if (getActivity() instanceof InvitationListContainer) {
            new InviteeListUpdateTask(LayoutInflater.from(getActivity()), model.scheduleItem,
                    (LinearLayout) view.findViewById(R.id.my_schedule_add_invitees), getActivity(),
                    ((InvitationListContainer) getActivity()).getInvitations()).execute();
        }
    }

    @Override
    public void onDestroyView() {
        // The fragment is shown again after the invitee screen: keep what was typed.
        model.name = model.eventName.getText().toString();
        model.location = location.getText().toString();
        model.notes = notes.getText().toString();
        super.onDestroyView();
    }

    private void initModel() {
        // Missing arguments are treated as empty, which gives a new appointment starting now.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        TimeZone timeZone = eventTimeZone();
        model.scheduleItem = args.getParcelable("schedule_item");
        // Both calendars use the event's zone, so the picked hours and the buttons are
        // event-local.
        model.startDateTime = Calendar.getInstance(timeZone);
        model.endDateTime = Calendar.getInstance(timeZone);
        if (model.scheduleItem != null) {
            ScheduleItem item = model.scheduleItem;
            model.name = item.getName();
            model.location = item.getLocationName();
            model.notes = item.getNotes();
            // Without a stored start, the start stays at the current time.
            if (item.getStartDatetime() != null) {
                model.startDateTime.setTime(item.getStartDatetime());
            }
            // A missing end falls back to the start, giving zero length.
            model.endDateTime.setTime(item.getEndDatetime() != null ? item.getEndDatetime() : model.startDateTime.getTime());
            // Passes the edited item to the host for its other screens, such as the invitation
            // list.
            if (getActivity() instanceof MyScheduleAddController) {
                ((MyScheduleAddController) getActivity()).setCurrentScheduleItem(item);
            }
        } else {
            if (args.containsKey("startDateTime")) {
                model.startDateTime.setTimeInMillis(args.getLong("startDateTime"));
            }
            // A new appointment lasts one hour: a start of 14:00 gives an end of 15:00, and with
            // no "startDateTime" argument the start is the current time.
            model.endDateTime.setTimeInMillis(model.startDateTime.getTimeInMillis());
            model.endDateTime.add(Calendar.HOUR_OF_DAY, 1);
        }
    }

    private TimeZone eventTimeZone() {
        Event event = ActiveEventHelper.getActiveEvent(this);
        // Falls back to the device zone when there is no event or it has no zone.
        return event != null && event.getTimeZone() != null ? TimeZone.getTimeZone(event.getTimeZone()) : TimeZone.getDefault();
    }

    private void updateDateTimeButtons() {
        View view = getView();
        // No view yet, or it has already been destroyed: there are no buttons to update.
        if (view == null) {
            return;
        }
        java.text.DateFormat date = DateFormat.getMediumDateFormat(getActivity());
        java.text.DateFormat time = DateFormat.getTimeFormat(getActivity());
        // Both formatters show the calendars' zone, so the labels match the event-local times the
        // pickers set.
        date.setTimeZone(model.startDateTime.getTimeZone());
        time.setTimeZone(model.startDateTime.getTimeZone());
        ((Button) view.findViewById(R.id.my_schedule_add_start_date)).setText(date.format(model.startDateTime.getTime()));
        ((Button) view.findViewById(R.id.my_schedule_add_start_time)).setText(time.format(model.startDateTime.getTime()));
        ((Button) view.findViewById(R.id.my_schedule_add_end_date)).setText(date.format(model.endDateTime.getTime()));
        ((Button) view.findViewById(R.id.my_schedule_add_end_time)).setText(time.format(model.endDateTime.getTime()));
    }

    /**
     * Keeps the end after the start: a start moved past the end pushes the end along by the
     * previous length (at least an hour).
     */
    private void keepEndAfterStart(Calendar changed, long oldStart) {
        // Only a start change is handled, and only when the end is now at or before the start.
        // Example: start 10:00, end 11:30, start moved to 12:00 gives a length of 90 minutes and
        // an end of 13:30; a length under an hour becomes one hour.
        if (changed == model.startDateTime && !model.endDateTime.after(model.startDateTime)) {
            long length = Math.max(model.endDateTime.getTimeInMillis() - oldStart, 3600000L);
            model.endDateTime.setTimeInMillis(model.startDateTime.getTimeInMillis() + length);
        }
    }

    void showDatePickerDialog(final Calendar calendar, final int viewId) {
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                // The old start is taken before the change, because keepEndAfterStart needs the
                // previous length.
                long oldStart = model.startDateTime.getTimeInMillis();
                // Only year, month and day change; the time of day stays.
                calendar.set(year, month, day);
                // The date picker always calls this; it changes nothing when the calendar is the
                // end.
                keepEndAfterStart(calendar, oldStart);
                updateDateTimeButtons();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    void showTimePickerDialog(final Calendar calendar, final int viewId) {
        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hour, int minute) {
                long oldStart = model.startDateTime.getTimeInMillis();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                // startTimeViewId is set right after the picker opens, so it is in place when this
                // callback runs.
                if (viewId == startTimeViewId) {
                    keepEndAfterStart(calendar, oldStart);
                }
                updateDateTimeButtons();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity())).show();
    }

    /**
     * A toast can come after the activity is gone, so a null activity is ignored.
     */
    void showToast(int stringId) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
        }
    }

    void showDeleteDialog(AlertDialogFragment.DialogOnClickListener delegate) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(com.pelnenix.bearing.R.string.my_schedule_add_delete_title, com.pelnenix.bearing.R.string.my_schedule_add_delete_message,
                com.pelnenix.bearing.R.string.my_schedule_add_delete, com.pelnenix.bearing.R.string.cancel);
        dialog.setDelegate(delegate);
        // The child fragment manager ties the dialog to this fragment.
        dialog.show(getChildFragmentManager(), "delete_dialog");
    }

    void showRemovedFromEventDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(null, getString(com.pelnenix.bearing.R.string.access_removed_contact_planner_dialog_message),
                getString(com.pelnenix.bearing.R.string.ok), null);
        dialog.show(getChildFragmentManager(), "removed_dialog");
    }

    /**
     * Offers to join the event's attendee list, which inviting needs.
     */
    void showJoinAttendeeListDialog() {
        // Reuses an AccessHandler already added under "access_handler", so repeated clicks do not
        // add another one.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        AccessHandler accessHandler = (AccessHandler) fm.findFragmentByTag("access_handler");
        if (accessHandler == null) {
            accessHandler = new AccessHandler();
            // commitNow attaches the handler at once, before its dialog is requested below.
            fm.beginTransaction().add(accessHandler, "access_handler").commitNow();
        }
        accessHandler.showJoinAttendeeListDialog(null, getArguments(), null);
    }

    /**
     * A new appointment has nothing stored, so nothing is removed.
     */
    void removeScheduleItem() {
        if (model.scheduleItem != null) {
            MyScheduleHandler.removeFromSchedule("schedule_items", model.scheduleItem.getOid());
        }
    }

    /**
     * Stores the appointment and its invitees, then closes the screen with RESULT_OK.
     */
    void save() {
        // Taken up front and null-checked before the result is set.
        Activity activity = getActivity();
        ScheduleItem item = model.scheduleItem != null ? model.scheduleItem : new ScheduleItem();
        // A new appointment gets a random oid, and the current user is recorded as organizer only
        // at that point; editing keeps the first organizer.
        if (item.getOid() == null) {
            item.setOid(UUID.randomUUID().toString());
            item.put("organizer", User.getInstance().displayName());
            item.put("organizer_ident", User.getInstance().getIdent());
        }
        // Text is trimmed before storing; SaveClickListener checks only for an empty name, so a
        // name of spaces saves as empty.
        item.setName(model.eventName.getText().toString().trim());
        item.setStartDatetime(model.startDateTime.getTime());
        item.setEndDatetime(model.endDateTime.getTime());
        item.setLocationName(location.getText().toString().trim());
        item.setNotes(notes.getText().toString().trim());
        item.setUpdatedBy("C");
        // If the item or its invitees fail to save, a toast is shown and the screen stays open,
        // skipping the notification and finish below.
        try {
            item.save();
            if (activity instanceof InvitationListContainer) {
                saveInvitees(item, ((InvitationListContainer) activity).getInvitations());
            }
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "save", "could not save appointment: " + e.getMessage());
            showToast(com.pelnenix.bearing.R.string.my_schedule_add_save_failed);
            return;
        }
        // Runs only after a successful save, so listeners and the hub never see a half-written
        // item.
        MyScheduleHandler.scheduleChanged();
        MyScheduleHandler.sendToHub(item, false);
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    /**
     * Makes the item's invitee rows match the invitations (attendee oid to invitation JSON): new
     * invitees are pending, removed ones are deleted.
     */
    private static void saveInvitees(ScheduleItem item, Map<String, JSONObject> invitations) {
        // idents gathers the wanted invitees; attendees maps each ident back to its attendee for
        // the name fields.
        Set<String> idents = new HashSet<String>();
        Map<String, Attendee> attendees = new HashMap<String, Attendee>();
        for (String attendeeOid : invitations.keySet()) {
            Attendee attendee = SyncObject.findFirstByOid(Attendee.class, attendeeOid);
            // Attendees that are not found or have no ident are dropped silently.
            if (attendee != null && !TextUtils.isEmpty(attendee.getIdent())) {
                idents.add(attendee.getIdent());
                attendees.put(attendee.getIdent(), attendee);
            }
        }
        List<ScheduleItemInvitee> existing = SyncObject.findByCriteria(ScheduleItemInvitee.class,
                "schedule_item_oid = ?", new String[]{item.getOid()}, null);
        for (ScheduleItemInvitee invitee : existing) {
            // remove returns true for invitees that are still wanted, which leaves them stored;
            // the rest are deleted. Afterwards idents holds only new invitees. Example: stored {a,
            // b}, wanted {b, c} deletes a, keeps b and adds c.
            if (!idents.remove(invitee.getIdent())) {
                invitee.delete();
            }
        }
        for (String ident : idents) {
            Attendee attendee = attendees.get(ident);
            ScheduleItemInvitee invitee = new ScheduleItemInvitee();
            invitee.setOid(UUID.randomUUID().toString());
            invitee.setScheduleItemOid(item.getOid());
            invitee.setIdent(ident);
            // attendee is never null here, because every ident left in the set came from the
            // attendees map.
            invitee.put("first_name", attendee.getFirstName());
            invitee.put("last_name", attendee.getLastName());
            invitee.setState(ScheduleItemInvitee.State.PENDING);
            invitee.setUpdatedBy("C");
            invitee.save();
        }
    }

    /**
     * Add-invitation button. It requires sign-in, then a valid relation to the selected event, then
     * fewer than 9 existing invitations.
     */
    static class InviteClickListener implements View.OnClickListener {

        final MyScheduleAddFragment fragment;

        InviteClickListener(MyScheduleAddFragment fragment) {
            super();
            this.fragment = fragment;
        }

        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            if (!AuthenticationHelper.isAuthenticated()) {
                fragment.showToast(R.string.not_logged_in);
            } else {
                String eventOid = Event.getSelectedEventOid();
                // With no selected event the block and membership checks are skipped, and only the
                // invitation limit applies.
                if(!TextUtils.isEmpty(eventOid)) {
                    // Blocked is checked first, so a blocked user sees the removal dialog rather than
                    // the join prompt.
                    if(User.getInstance().isBlockedFromEvent(eventOid)) {
                        fragment.showRemovedFromEventDialog();
                        return;
                    } else if (!User.getInstance().isAssociatedWithEvent(eventOid)) {
                        fragment.showJoinAttendeeListDialog();
                        return;
                    }
                }
                // At 9 or more invitations the add screen is refused. The host activity must be a
                // MyScheduleAddController or this cast throws.
                if (((MyScheduleAddController)fragment.getActivity()).getInvitations().size() >= AddInviteesFragment.MAX_INVITEES) {
                    fragment.showToast(R.string.max_invitees);
                } else {
                    ((MyScheduleAddController)fragment.getActivity()).showAddInvitationFragment();
                }
            }
        }
    }

    /**
     * Positive click of the delete confirmation. It removes the item and closes the screen with
     * RESULT_OK.
     */
    static class DeleteConfirmedListener extends AlertDialogFragment.DialogOnClickListener {

        final MyScheduleAddFragment fragment;

        DeleteConfirmedListener(MyScheduleAddFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public void doPositiveClick(AlertDialogFragment fragment) {
            // The parameter named fragment shadows the field; this.fragment is the owning screen.
            // Removal runs before the result is set and the activity finishes.
            this.fragment.removeScheduleItem();
            this.fragment.getActivity().setResult(Activity.RESULT_OK);
            this.fragment.getActivity().finish();
        }
    }

    /**
     * Delete button. The confirmation dialog opens only for an item that exists and has a non-null
     * oid.
     */
    static class DeleteClickListener implements View.OnClickListener {

        final MyScheduleAddFragment fragment;
        final AlertDialogFragment.DialogOnClickListener delegate;

        DeleteClickListener(MyScheduleAddFragment fragment, AlertDialogFragment.DialogOnClickListener delegate) {
            super();
            this.fragment = fragment;
            this.delegate = delegate;
        }

        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            ScheduleItem scheduleItem = fragment.model.getScheduleItem();
            if (scheduleItem != null && scheduleItem.getOid() != null) {
                fragment.showDeleteDialog(this.delegate);
            } else {
                // A missing or unsaved item shows the empty-event-name toast instead of the dialog.
                fragment.showToast(R.string.my_schedule_event_toast_empty_event_name);
            }
        }
    }

    /**
     * Save button: an empty name shows a centered toast and nothing is saved.
     */
    static class SaveClickListener implements View.OnClickListener {

        final MyScheduleAddFragment fragment;

        SaveClickListener(MyScheduleAddFragment fragment) {
            super();
            this.fragment = fragment;
        }

        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // Check for empty event name
            if (fragment.model.eventName != null
                && fragment.model.eventName.getText() != null
                && StringUtility.isNullOrEmpty(fragment.model.eventName.getText().toString())) {
                // Reached only for an empty name. A null eventName view or null text falls through to
                // save.
                Toast toast = Toast.makeText(v.getContext(), 
                        R.string.my_schedule_event_toast_empty_event_name, Toast.LENGTH_SHORT);
                // The toast is centered on screen, with no offset.
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                fragment.save();
            }
        }
    }

    /**
     * Start date button: opens the date picker on the start calendar.
     */
    static class StartDateClickListener implements View.OnClickListener {

        final MyScheduleAddFragment fragment;

        StartDateClickListener(MyScheduleAddFragment fragment) {
            super();
            this.fragment = fragment;
        }

        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // Start date picker on model.startDateTime, passed the clicked view's ID.
            fragment.showDatePickerDialog(fragment.model.startDateTime, v.getId());
        }
    }

    /**
     * Start time button: opens the time picker on the start calendar and records this view id.
     */
    static class StartTimeClickListener implements View.OnClickListener {

        final MyScheduleAddFragment fragment;

        StartTimeClickListener(MyScheduleAddFragment fragment) {
            super();
            this.fragment = fragment;
        }

        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            fragment.showTimePickerDialog(fragment.model.startDateTime, v.getId());
            // The start time view ID is stored after the picker opens; the end time handler keeps no
            // such ID.
            fragment.startTimeViewId = v.getId();
        }
    }

    /**
     * End date button: opens the date picker on the end calendar; the end is not checked against
     * the start.
     */
    static class EndDateClickListener implements View.OnClickListener {

        final MyScheduleAddFragment fragment;

        EndDateClickListener(MyScheduleAddFragment fragment) {
            super();
            this.fragment = fragment;
        }

        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // Same as the start date handler, but for model.endDateTime.
            fragment.showDatePickerDialog(fragment.model.endDateTime, v.getId());
        }
    }

    /**
     * End time button: opens the time picker on the end calendar, where keepEndAfterStart is not
     * applied.
     */
    static class EndTimeClickListener implements View.OnClickListener {

        final MyScheduleAddFragment fragment;

        EndTimeClickListener(MyScheduleAddFragment fragment) {
            super();
            this.fragment = fragment;
        }

        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // End time picker on model.endDateTime; unlike the start time handler, it stores no view
            // ID.
            fragment.showTimePickerDialog(fragment.model.endDateTime, v.getId());
        }
    }
}
