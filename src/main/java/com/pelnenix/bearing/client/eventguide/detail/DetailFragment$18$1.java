package com.pelnenix.bearing.client.eventguide.detail;

import android.view.View;

import com.pelnenix.util.CCLogger;

/**
 * Runs when the user picks the full-session choice for a bookmark, and applies it to the whole
 * group.
 */
class DetailFragment$18$1 implements Runnable {
    final DetailFragment$18 outer;
    final View view;

    DetailFragment$18$1(DetailFragment$18 outer, View view) {
        this.outer = outer;
        this.view = view;
    }

    public void run() {
        if(DetailFragment.DEBUG) {
            CCLogger.verbose(DetailFragment.TAG, "run: ", "all bookmarks");
        }

        // A selected view means bookmarked, so the group is removed. Then the state is flipped to
        // match.
        if(this.view.isSelected()) {
            SubsessionHelper.unBookmarkGroup(this.outer.fragment.builder.getModelObject());
        } else {
            SubsessionHelper.bookmarkGroup(this.outer.fragment.builder.getModelObject());
        }

        this.view.setSelected(!this.view.isSelected());
    }
}
