/*
 * Shows a confirmation dialog that offers to export the schedule to the calendar. When confirmed,
 * it asks the hosting activity's permission manager for the write-calendar permission and hands it
 * a WriteCalendarPermissionDelegate to act on the result. The fragment also reports its start and
 * stop to the ApplicationStateMonitor singleton and exposes a Trace field through
 * TraceFieldInterface.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.myschedule.export.WriteCalendarPermissionDelegate;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class ExportCalendarDialogFragment extends DialogFragment implements TraceFieldInterface {

    /**
     * Set from outside through _nr_setTrace; nothing in this class reads it.
     */
    public Trace _nr_trace;

    public void _nr_setTrace(Trace trace) {
        this._nr_trace = trace;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancel only dismisses and export starts the permission request; AlertDialog buttons
        // close the dialog by default in both cases.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.my_schedule_export_dialog_title)
                .setMessage(R.string.my_schedule_export_dialog_description)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.my_schedule_export), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The host must implement both interfaces, one for the permission manager
                        // and one for the action bar color; otherwise pressing export just closes
                        // the dialog.
                        if((getActivity() instanceof ManagedPermissionActivity) && (getActivity() instanceof AViewController)) {
                            String write_calendar_perm = Manifest.permission.WRITE_CALENDAR;
                            int backGroundColor = ((AViewController) getActivity()).getActionBarBackgroundColor();
                            // The delegate gets the same permission string that is requested, plus
                            // the action bar color, so it can react when the permission manager
                            // reports back.
                            WriteCalendarPermissionDelegate delegate = new WriteCalendarPermissionDelegate(getContext(), write_calendar_perm, backGroundColor);
                            ((ManagedPermissionActivity) getActivity()).getPermissionManager().requestPermission(35, write_calendar_perm, delegate, "");
                        }
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStopped in onStop so each start reported to the monitor is matched
        // by a stop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
