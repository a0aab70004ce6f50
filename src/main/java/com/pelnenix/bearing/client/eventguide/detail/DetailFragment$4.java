package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.view.View;

import com.pelnenix.bearing.client.model.SyncObject;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * Handles the remove-from-schedule click.
 */
class DetailFragment$4 implements View.OnClickListener {
    final DetailFragment fragment;

    DetailFragment$4(DetailFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        if(SubsessionHelper.isSubsession(this.fragment.builder.getModelObject())) {
            SyncObject item = this.fragment.builder.getModelObject();
            // Type 3 selects the remove-from-schedule dialog title.
            SubsessionHelper.showSubsessionDialog(3, this.fragment.getActivity(), new DetailFragment$4$1(this, item), new DetailFragment$4$2(this, v));
        } else {
            DetailFragment$4$3 task = new DetailFragment$4$3(this);
            Void[] vs = new Void[0];
            // Run through the New Relic instrumentation wrapper
            if(!(task instanceof AsyncTask)) {
                task.execute(vs);
            } else {
                AsyncTaskInstrumentation.execute((AsyncTask) task, vs);
            }

            // The schedule and buttons update right after the task starts, without waiting for it
            // to finish.
            this.fragment.removeFromSchedule(v);
            this.fragment.setupScheduleButtonVisibility();
        }

    }
}
