package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Runs beside a plain remove-from-schedule click: a session taken off the schedule keeps no
 * reminder.
 */
class DetailFragment$4$3 extends AsyncTask<Void, Void, Void> {
    final DetailFragment$4 outer;
    private final SyncObject item;

    DetailFragment$4$3(DetailFragment$4 outer) {
        this.outer = outer;
        this.item = outer.fragment.builder.getModelObject();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (item instanceof IRemindable) {
            new ReminderManager(ApplicationDelegate.getContext()).removeReminder((IRemindable) item);
        }
        return null;
    }
}
