package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.view.View;

import com.pelnenix.bearing.client.model.SyncObject;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * Handles the add-to-schedule click.
 */
class DetailFragment$3 implements View.OnClickListener {
    final DetailFragment fragment;

    DetailFragment$3(DetailFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        if(SubsessionHelper.isSubsession(this.fragment.builder.getModelObject())) {
            SyncObject item = this.fragment.builder.getModelObject();
            // Type 1 selects the add-to-schedule dialog title.
            SubsessionHelper.showSubsessionDialog(1, this.fragment.getActivity(), new DetailFragment$3$1(this, item), new DetailFragment$3$2(this, v));
        } else {
            DetailFragment$3$3 task = new DetailFragment$3$3(this);
            Void[] vs = new Void[0];
            // Run through the New Relic instrumentation wrapper
            if(!(task instanceof AsyncTask)) {
                task.execute(vs);
            } else {
                AsyncTaskInstrumentation.execute((AsyncTask) task, vs);
            }

            // The schedule and buttons update right after the task starts, without waiting for it
            // to finish.
            this.fragment.addToSchedule(v);
            this.fragment.setupScheduleButtonVisibility();
        }

    }
}
