/*
 * Serves the loader callbacks for the event guide's full text search. onCreateLoader makes a
 * SearchLoader for the current query, and that loader runs one UNION ALL query over the searched
 * tables off the main thread. Results go to the FTSCallback together with the loader id, and
 * resets are passed on to it. Query, context and callback must be set before the loader is
 * created. Only the query survives parceling, so a restored handler needs setContext and
 * setCallback again.
 */
package com.pelnenix.bearing.client.eventguide.list.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the event guide's full text search and hands the result to its callback. The result is a
 * cursor with the columns _id, table_name, oid, title: the sessions, speakers, exhibitors,
 * locations and pages whose texts contain the query, grouped by table and sorted by title.
 */
public class FullTextSearchLoaderHandler implements LoaderManager.LoaderCallbacks<Cursor>, Parcelable {

    /** Searched tables: table, title expression, searched columns. */
    private static final String[][] SEARCHED = {
            {"activities", "name", "name", "activity_description", "activity_code"},
            {"people", "TRIM(COALESCE(first_name, '') || ' ' || COALESCE(last_name, ''))", "first_name", "last_name",
                    "COALESCE(first_name, '') || ' ' || COALESCE(last_name, '')", "company", "biography"},
            {"organizations", "name", "name", "description", "booth"},
            {"locations", "name", "name", "description"},
            {"pages", "name", "name", "content"},
    };

    /**
     * Null or empty makes the loader deliver null instead of querying.
     */
    private String query;
    private Context context;
    private FTSCallback callback;

    public FullTextSearchLoaderHandler(FTSCallback callback) {
        this.callback = callback;
    }

    /**
     * A restored handler gets only the query back.
     */
    protected FullTextSearchLoaderHandler(Parcel in) {
        query = in.readString();
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCallback(FTSCallback callback) {
        this.callback = callback;
    }

    /** The detail page of a result row: nx://detail?tableName=..&oid=.. */
    public static String navigationUrlForCursor(Cursor cursor) {
        // Columns 1 and 2 are table_name and oid as search selects them, and the cursor must
        // already sit on the tapped row.
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://detail");
        builder.appendQueryParameter("tableName", cursor.getString(1));
        builder.appendQueryParameter("oid", cursor.getString(2));
        return builder.toString();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SearchLoader(context, query);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (callback != null) {
            callback.onLoaderResult(data, loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (callback != null) {
            callback.onLoaderReset();
        }
    }

    /** The search query over the tables the event database has, with its arguments. */
    static Cursor search(String query) {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        StringBuilder sql = new StringBuilder();
        List<String> args = new ArrayList<String>();
        // The query is trimmed and wrapped, so " tea " becomes %tea%. The same pattern is bound
        // once for each searched column.
        String pattern = "%" + query.trim() + "%";
        for (int t = 0; t < SEARCHED.length; t++) {
            String[] table = SEARCHED[t];
            // Tables missing from the event database are skipped; if every one is missing, null is
            // returned.
            if (!helper.isTableExists(table[0], DBContext.DBContextType.EVENT)) {
                continue;
            }
            if (sql.length() > 0) {
                sql.append(" UNION ALL ");
            }
            // The _id mixes pk with the table's index so ids stay distinct across tables. With 5
            // tables, people (index 1) pk 7 gives 7*5+1 = 36, and no other table can give 36.
            sql.append("SELECT pk * ").append(SEARCHED.length).append(" + ").append(t).append(" AS _id, '")
                    .append(table[0]).append("' AS table_name, oid, ").append(table[1]).append(" AS title FROM ")
                    .append(table[0]).append(" WHERE ");
            // Columns from index 2 on are joined with OR, each with one ?, so args stay in the
            // order of the placeholders.
            for (int c = 2; c < table.length; c++) {
                sql.append(c > 2 ? " OR " : "").append(table[c]).append(" LIKE ?");
                args.add(pattern);
            }
        }
        if (sql.length() == 0) {
            return null;
        }
        // This ORDER BY applies to the whole union, grouping results by table and sorting each
        // group by title.
        sql.append(" ORDER BY table_name, title COLLATE NOCASE");
        return helper.rawQuery(DBContext.DBContextType.EVENT, sql.toString(), args.toArray(new String[args.size()]));
    }

    /**
     * Holds the last delivered cursor. It closes every cursor it replaces and every cursor that
     * arrives after a reset or a cancel.
     */
    static class SearchLoader extends AsyncTaskLoader<Cursor> {
        private final String query;
        private Cursor result;

        SearchLoader(Context context, String query) {
            super(context);
            this.query = query;
        }

        @Override
        public Cursor loadInBackground() {
            if (TextUtils.isEmpty(query)) {
                return null;
            }
            Cursor cursor = search(query);
            if (cursor != null) {
                // getCount makes the cursor run its query here, in the background, rather than
                // when the UI first reads it.
                cursor.getCount();
            }
            return cursor;
        }

        @Override
        public void deliverResult(Cursor data) {
            // A reset loader has no receiver, so the cursor is closed at once.
            if (isReset()) {
                if (data != null) {
                    data.close();
                }
                return;
            }
            // The old cursor is closed only after the new one is delivered, so the callback never
            // holds a closed cursor in the meantime.
            Cursor old = result;
            result = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
            if (old != null && old != data && !old.isClosed()) {
                old.close();
            }
        }

        @Override
        protected void onStartLoading() {
            // A held result is delivered at once; a new load runs only if the content changed or
            // nothing is held yet.
            if (result != null) {
                deliverResult(result);
            }
            if (takeContentChanged() || result == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        public void onCanceled(Cursor data) {
            if (data != null && !data.isClosed()) {
                data.close();
            }
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            // Closes the held cursor; a cursor that arrives after the reset is closed in
            // deliverResult.
            if (result != null && !result.isClosed()) {
                result.close();
            }
            result = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the query is written; callback and context are not.
        dest.writeString(query);
    }

    public static final Parcelable.Creator<FullTextSearchLoaderHandler> CREATOR = new Parcelable.Creator<FullTextSearchLoaderHandler>() {
        @Override
        public FullTextSearchLoaderHandler createFromParcel(Parcel in) {
            return new FullTextSearchLoaderHandler(in);
        }

        @Override
        public FullTextSearchLoaderHandler[] newArray(int size) {
            return new FullTextSearchLoaderHandler[size];
        }
    };
}
