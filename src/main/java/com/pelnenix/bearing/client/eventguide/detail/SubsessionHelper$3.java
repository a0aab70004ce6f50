package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Session;

/**
 * Adds one session to, or removes it from, the schedule.
 */
class SubsessionHelper$3 extends AsyncTask<Session, Void, Boolean> {
    private final boolean intentToAdd;

    SubsessionHelper$3(boolean intentToAdd) {
        this.intentToAdd = intentToAdd;
    }

    @Override
    protected Boolean doInBackground(Session... sessions) {
        return intentToAdd ? SubsessionHelper.scheduleSingle(sessions[0])
                : MyScheduleHandler.removeFromSchedule("activities", sessions[0].getOid());
    }
}
