package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.model.Session;

/**
 * Adds a session group to, or removes it from, the schedule.
 */
class SubsessionHelper$4 extends AsyncTask<Session, Void, Integer> {
    private final boolean intentToAdd;

    SubsessionHelper$4(boolean intentToAdd) {
        this.intentToAdd = intentToAdd;
    }

    @Override
    protected Integer doInBackground(Session... sessions) {
        return intentToAdd ? SubsessionHelper.scheduleGroup(sessions[0]) : SubsessionHelper.unScheduleGroup(sessions[0]);
    }
}
