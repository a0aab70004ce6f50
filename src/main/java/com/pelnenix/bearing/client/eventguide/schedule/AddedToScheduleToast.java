/*
 * Shows a short toast with the added-to-schedule message when run, building it from the
 * application context rather than from any activity, so it can be handed off as a Runnable to
 * whatever code runs it.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
* Shows the added-to-schedule toast
*/
class AddedToScheduleToast implements Runnable {
    final ToggleScheduleTask toggleTask;

    AddedToScheduleToast(ToggleScheduleTask toggleTask) {
        this.toggleTask = toggleTask;
    }

    @Override
    public void run() {
        Toast.makeText(ApplicationDelegate.getContext(),
                ApplicationDelegate.getContext().getResources().getString(R.string.cc_added_to_schedule),
                Toast.LENGTH_SHORT).show();
    }
}
