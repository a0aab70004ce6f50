/*
 * Builds the second filter list from the category in the "scheduleFilterObject" argument and turns
 * a tapped item into a complete filter. The static helpers are shared: itemsFor gives the
 * speakers, tracks or tags that sessions refer to and is also used for the category counts, and
 * nameFor turns a single oid back into its name for a filter column. Speakers and tracks are read
 * through SyncObject, tags straight from the event database through queryTags.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Track;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Second step of the schedule filter: the speakers, tracks or tags (the category of the
 * "scheduleFilterObject" argument) that have sessions; tapping one applies the filter.
 */
public class ScheduleFilterItemFragment extends ListFragment {

    /**
     * One choice of the list: the filtered value and the name shown.
     */
    static class FilterItem {
        /**
         * Becomes the filter's itemOid when the item is tapped.
         */
        final String oid;
        final String name;

        FilterItem(String oid, String name) {
            this.oid = oid;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Set in onStart and read by onListItemClick; while it is null no list is loaded and taps are
     * ignored.
     */
    private ScheduleFilterObject category;

    @Override
    public void onStart() {
        super.onStart();
        // Read in onStart, so the list is reloaded each time the fragment starts.
        category = getArguments() != null ? getArguments().getParcelable("scheduleFilterObject") : null;
        if (category == null) {
            return;
        }
        if (getActivity() != null) {
            // The category key itself, such as "Tracks", is used as the title.
            getActivity().setTitle(category.getFilterCategory());
        }
        // Copied to a final local so the anonymous task can read it.
        final String categoryName = category.getFilterCategory();
        new AsyncTask<Void, Void, List<FilterItem>>() {
            @Override
            protected List<FilterItem> doInBackground(Void... params) {
                return itemsFor(categoryName);
            }

            @Override
            protected void onPostExecute(List<FilterItem> items) {
                // The fragment may have been detached while loading; then the items are dropped.
                if (getActivity() != null) {
                    setListAdapter(new ArrayAdapter<FilterItem>(getActivity(), android.R.layout.simple_list_item_1, items));
                }
            }
        }.execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        FilterItem item = (FilterItem) l.getItemAtPosition(position);
        // The filter gets the category, its column from ScheduleFilterCategoryMapping, the item's
        // oid and its name for display.
        if (item != null && category != null && getActivity() instanceof ScheduleFilterActivity) {
            ((ScheduleFilterActivity) getActivity()).applySelectedFilter(new ScheduleFilterObject.Builder()
                    .category(category.getFilterCategory())
                    .columnName(ScheduleFilterCategoryMapping.getFilterColumnByCategory(category.getFilterCategory()))
                    .itemOid(item.oid)
                    .displayName(item.name)
                    .build());
        }
    }

    /**
     * The choices of a category that sessions refer to, in display order.
     */
    static List<FilterItem> itemsFor(String category) {
        List<FilterItem> items = new ArrayList<FilterItem>();
        if ("Speakers".equals(category)) {
            // Only people listed in presenters, sorted by last name and then first name.
            for (Person person : SyncObject.findByCriteria(Person.class, "oid IN (SELECT person_oid FROM presenters)", null, "last_name, first_name")) {
                items.add(new FilterItem(person.getOid(), person.getDisplayName()));
            }
        } else if ("Tracks".equals(category)) {
            // Only tracks used by some activity, in sort_order and then name.
            for (Track track : SyncObject.findByCriteria(Track.class, "oid IN (SELECT track_oid FROM activities)", null, "sort_order, name")) {
                items.add(new FilterItem(track.getOid(), track.getName()));
            }
        } else if ("Tags".equals(category)) {
            // Column 0 is oid and column 1 is name, the order queryTags requests; a null cursor,
            // when there is no event database, leaves the list empty.
            Cursor cursor = queryTags("oid IN (SELECT tag_oid FROM activity_tags)", null);
            while (cursor != null && cursor.moveToNext()) {
                items.add(new FilterItem(cursor.getString(0), cursor.getString(1)));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // Any other category, for example "Bookmarks", gives an empty list.
        return items;
    }

    /**
     * The name of a filter value (a speaker, track or tag oid), or null.
     */
    static String nameFor(String column, String oid) {
        // Any column other than these three gives null, as does an oid with no matching row.
        if ("speaker_oid".equals(column)) {
            Person person = SyncObject.findFirstByOid(Person.class, oid);
            return person != null ? person.getDisplayName() : null;
        } else if ("track_oid".equals(column)) {
            Track track = SyncObject.findFirstByOid(Track.class, oid);
            return track != null ? track.getName() : null;
        } else if ("tag_oid".equals(column)) {
            Cursor cursor = queryTags("oid = ?", new String[]{oid});
            try {
                // Only the first row's name is read; the cursor is closed even when reading
                // throws.
                return cursor != null && cursor.moveToFirst() ? cursor.getString(1) : null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    private static Cursor queryTags(String selection, String[] args) {
        String eventOid = StorageManager.getEventDatabaseOid();
        // Gives null when no event database is selected, and both callers check for that; tags are
        // sorted by sort_order and then name.
        return eventOid == null ? null : StorageManager.getInstance().getDatabaseQueryHelper().query(new DBContext.EventDb(eventOid),
                false, "tags", new String[]{"oid", "name"}, selection, args, null, null, "sort_order, name", null);
    }
}
