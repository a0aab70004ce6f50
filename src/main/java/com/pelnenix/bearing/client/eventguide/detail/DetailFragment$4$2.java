package com.pelnenix.bearing.client.eventguide.detail;

import android.view.View;

import com.pelnenix.util.CCLogger;

/**
 * Handles the subsession-only choice: it removes just this item from the schedule and refreshes
 * the schedule buttons.
 */
class DetailFragment$4$2 implements Runnable {
    final DetailFragment$4 outer;
    final View view;

    DetailFragment$4$2(DetailFragment$4 outer, View view) {
        this.outer = outer;
        this.view = view;
    }

    public void run() {
        if(DetailFragment.DEBUG) {
            CCLogger.verbose(DetailFragment.TAG, "run: ", "single schedule");
        }

        this.outer.fragment.removeFromSchedule(this.view);
        this.outer.fragment.setupScheduleButtonVisibility();
    }
}
