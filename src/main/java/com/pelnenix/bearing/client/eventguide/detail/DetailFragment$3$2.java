package com.pelnenix.bearing.client.eventguide.detail;

import android.view.View;

import com.pelnenix.util.CCLogger;

/**
 * Handles the subsession-only choice: it adds just this item to the schedule and refreshes the
 * schedule buttons.
 */
class DetailFragment$3$2 implements Runnable {
    final DetailFragment$3 outer;
    final View view;

    DetailFragment$3$2(DetailFragment$3 outer, View view) {
        this.outer = outer;
        this.view = view;
    }

    public void run() {
        if(DetailFragment.DEBUG) {
            CCLogger.verbose(DetailFragment.TAG, "run: ", "single schedule");
        }

        this.outer.fragment.addToSchedule(this.view);
        this.outer.fragment.setupScheduleButtonVisibility();
    }
}
