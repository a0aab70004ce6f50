package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ChangesTracker;

/**
 * Adds a session to, or removes it from, the user's schedule off the main thread; a successful add
 * shows the added-to-schedule toast.
 */
class ToggleScheduleTask extends AsyncTask<Void, Void, Boolean> {
    final ChangesTracker.OnToggleListener listener;
    private final String oid;
    private final boolean enabled;

    ToggleScheduleTask(ChangesTracker.OnToggleListener listener, String oid, boolean enabled) {
        this.listener = listener;
        this.oid = oid;
        this.enabled = enabled;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (enabled) {
            return MyScheduleHandler.addToSchedule("activities", oid);
        }
        return MyScheduleHandler.removeFromSchedule("activities", oid);
    }

    @Override
    protected void onPostExecute(Boolean changed) {
        if (enabled && Boolean.TRUE.equals(changed)) {
            new AddedToScheduleToast(this).run();
        }
    }
}
