package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;

/**
 * Stores the bookmark state the button was just flipped to.
 */
class DetailFragment$18$3 extends AsyncTask<Void, Void, Boolean> {
    final DetailFragment$18 outer;
    private final boolean bookmark;
    private final String tableName;
    private final String oid;

    DetailFragment$18$3(DetailFragment$18 outer, View view) {
        this.outer = outer;
        this.bookmark = view.isSelected();
        this.tableName = outer.fragment.builder.tableName;
        this.oid = outer.fragment.builder.oid;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        BookmarkHelper helper = new BookmarkHelper();
        return bookmark ? helper.bookmarkSingle(tableName, oid) : helper.unBookmarkSingle(tableName, oid);
    }
}
