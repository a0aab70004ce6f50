package com.pelnenix.bearing.client.eventguide.detail;

import android.view.View;

import com.pelnenix.util.CCLogger;

/**
 * Runs when the user picks the subsession-only choice, and toggles the bookmark of this item
 * alone.
 */
class DetailFragment$18$2 implements Runnable {
    final DetailFragment$18 outer;
    final View view;

    DetailFragment$18$2(DetailFragment$18 outer, View view) {
        this.outer = outer;
        this.view = view;
    }

    public void run() {
        if(DetailFragment.DEBUG) {
            CCLogger.verbose(DetailFragment.TAG, "run: ", "single bookmark");
        }

        this.outer.fragment.toggleBookmark(this.view);
    }
}
