package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.view.View;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * Handles the bookmark button click.
 */
class DetailFragment$18 implements View.OnClickListener {
    final DetailFragment fragment;

    DetailFragment$18(DetailFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        // This is the dialog type for getTitle: 0 gives the add-bookmark title, 2 the
        // remove-bookmark title.
        int dialog = 0;
        if(!this.fragment.actionRedirected(SyncableAction.BOOKMARK, v)) {
            if(SubsessionHelper.isSubsession(this.fragment.builder.getModelObject())) {
                if(v.isSelected()) {
                    dialog = 2;
                }
                SubsessionHelper.showSubsessionDialog(dialog, this.fragment.getActivity(), new DetailFragment$18$1(this, v), new DetailFragment$18$2(this, v));
            } else {
                // The selected state flips at once, before the task starts. Subsessions flip it
                // inside the dialog callbacks instead.
                v.setSelected(!v.isSelected());
                DetailFragment$18$3 task = new DetailFragment$18$3(this, v);
                Void[] vs = new Void[0];
                // Run through the New Relic instrumentation wrapper
                if(!(task instanceof AsyncTask)) {
                    task.execute(vs);
                } else {
                    AsyncTaskInstrumentation.execute((AsyncTask) task, vs);
                }
            }
        }

    }
}
