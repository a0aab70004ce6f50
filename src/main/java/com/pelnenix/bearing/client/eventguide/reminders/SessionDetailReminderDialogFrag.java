/*
 * Shows a list dialog of reminder intervals for one remindable item and creates or updates its
 * reminder from the tapped interval. The title shows the offset of any existing reminder, and
 * otherwise the first interval label. A tap passes the tapped index and the remindable to
 * ReminderManager. The outcome flag then goes to the target fragment through onActivityResult with
 * request code 9001, whether or not the call threw. setRemindable must run before the first show,
 * and the remindable is saved under "REMINDABLE" so a recreated dialog gets it back.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class SessionDetailReminderDialogFrag  extends DialogFragment implements TraceFieldInterface {

    /**
     * Gates only the failure logging in the item click handler.
     */
    public final static boolean DEBUG = DebugConstants.DEBUG_REMINDERS;

    private IRemindable remindable;

    /**
     * Holds the Trace handed in through _nr_setTrace; nothing else in this class reads it.
     */
    public Trace _nr_trace;

    public void _nr_setTrace(Trace trace) {
        this._nr_trace = trace;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The tapped position in this array is the index handed to ReminderManager, so the order
        // of these labels is what decides which interval gets chosen.
        String [] intervals = getResources().getStringArray(R.array.my_schedule_event_reminder_intervals);
        // set from SavedInstanceState
        if(savedInstanceState!=null) {
            // After recreation the remindable comes from the bundle; on first creation it is
            // whatever setRemindable stored.
            remindable = savedInstanceState.getParcelable("REMINDABLE");
        }
        // collect reminder
        Reminder reminder = Reminder.reminderForRemindable(remindable);
        // set title
        final SessionDetailReminderDialogFrag frag = this;
        StringBuilder title = new StringBuilder();
        title.append(getText(com.pelnenix.bearing.R.string.my_schedule_event_reminder_dialog_title)).append(" - ");
        if(reminder!=null) {
            // Minutes between the session start and the fire date. Only exactly 60 gets the hour
            // wording; 15 gives "15" plus the minutes string, and 90 gives "90" plus the minutes
            // string, not one and a half hours.
            int offSetInMinutes = DateUtility.differenceInMinutes(reminder.getStartDatetime(), reminder.getFireDate());
            if(offSetInMinutes==60) {
                title.append(getString(com.pelnenix.bearing.R.string.my_schedule_event_reminder_dialog_hour));
            }
            else {
                title.append(offSetInMinutes).append(getString(com.pelnenix.bearing.R.string.my_schedule_event_reminder_dialog_minutes));
            }
        }
        else {
            // default title
            title.append(getResources().getStringArray(R.array.my_schedule_event_reminder_intervals)[0]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(title.toString()) // this might change each time. We may want to reconsider
                .setItems(intervals, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        // Stays false when the manager throws, so the target fragment then
                        // receives false.
                        boolean createdOrUpdated = false;
                        try {
                            // Uses the application context, so the update does not depend on this
                            // fragment still having an activity.
                            ReminderManager reminderManager = new ReminderManager(ApplicationDelegate.getContext());
                            createdOrUpdated = reminderManager.dialogSelectedOptionAtIndexWithRemindable(index, remindable, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
                        } catch (Exception e) {
                            // The fragment may already be detached when the tap arrives; the toast
                            // is then skipped.
                            if(frag.getActivity()!=null){
                                showFailureToastInContext(frag.getActivity());
                            }
                            if(DEBUG) {
                                if(remindable != null) {
                                    String logString = String.format(
                                            "Couldn't update database for remindable with tablename = %s and entity oid = %s because %s",
                                            remindable.getTableName(),
                                            remindable.getOid(),
                                            e.getMessage()
                                    );
                                    CCLogger.log(logString);
                                }
                            }
                        } finally {
                            // Runs after both success and failure, so a set target always hears
                            // back with RESULT_OK; the extra carries the real outcome, and the
                            // target must match request code 9001.
                            if(frag.getTargetFragment()!=null) {
                                Intent data = new Intent();
                                data.putExtra("CREATED_OR_UPDATED", createdOrUpdated);
                                frag.getTargetFragment().onActivityResult(9001, Activity.RESULT_OK, data);
                            }
                        }
                    }
                })
                .setNegativeButton(com.pelnenix.bearing.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only dismisses; no result is sent to the target fragment.
                        frag.dismiss();
                    }
                });

        return builder.create();
    }

    /**
     * Must be called before the dialog is first created, since onCreateDialog only restores the
     * value from a saved bundle.
     */
    public void setRemindable(IRemindable remindable){
        this.remindable = remindable;
    }

    //Save the data across lifecycles

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // putParcelable only takes a Parcelable, so every IRemindable stored here must be one.
        savedInstanceState.putParcelable("REMINDABLE", remindable);
    }

    private static void showFailureToastInContext(Context context){
        if(context!=null) {
            Toast.makeText(context, com.pelnenix.bearing.R.string.my_schedule_event_reminder_fail_toast_text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStopped in onStop, so the monitor sees the dialog as visible between
        // the two.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
