package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.model.Session;

/**
 * Bookmarks, or removes the bookmarks of, a session group.
 */
class SubsessionHelper$2 extends AsyncTask<Session, Void, Integer> {
    private final boolean intentToBookmark;

    SubsessionHelper$2(boolean intentToBookmark) {
        this.intentToBookmark = intentToBookmark;
    }

    @Override
    protected Integer doInBackground(Session... sessions) {
        return intentToBookmark ? SubsessionHelper.bookmarkGroup(sessions[0]) : SubsessionHelper.unBookmarkGroup(sessions[0]);
    }
}
