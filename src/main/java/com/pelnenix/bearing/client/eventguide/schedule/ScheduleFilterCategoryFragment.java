/*
 * Builds the first filter list in a background task when the fragment starts: each category key is
 * counted, full schedule is always kept, the other keys only with a count above zero, and each
 * gets a plural label. Tapping a row hands a ScheduleFilterObject to the hosting
 * ScheduleFilterActivity, which either applies it or opens the item step with the category's
 * filter column. count uses ScheduleFilterItemFragment.itemsFor, so the speaker, track and tag
 * counts match the item lists.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.List;

/**
 * First step of the schedule filter: full schedule, bookmarked sessions, and the speaker, track
 * and tag categories that have entries, each with its count. Full schedule and bookmarks apply at
 * once; the others open their item list.
 */
public class ScheduleFilterCategoryFragment extends ListFragment {

    /**
     * The keys are compared by exact string in count and onListItemClick, and their order is the
     * order of the list.
     */
    private static final String[] CATEGORIES = {"full_schedule", "Bookmarks", "Speakers", "Tracks", "Tags"};

    /**
     * A category with the label shown for it.
     */
    static class Category {
        final String key;
        final String label;

        Category(String key, String label) {
            this.key = key;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            getActivity().setTitle(com.pelnenix.bearing.R.string.action_schedule_filter);
        }
        // The application context is captured for the background thread, where the fragment may
        // already be detached.
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, List<Category>>() {
            @Override
            protected List<Category> doInBackground(Void... params) {
                List<Category> categories = new ArrayList<Category>();
                for (String key : CATEGORIES) {
                    int count = count(key);
                    // Full schedule is kept even at zero so the list always offers it;
                    // getQuantityString gets count twice, once to pick the plural form and once as
                    // the format argument, so 3 gives the plural form filled with 3.
                    if (count > 0 || "full_schedule".equals(key)) {
                        categories.add(new Category(key, context.getResources().getQuantityString(
                                ScheduleFilterCategoryMapping.getCategoryNameByCategoryKey(key), count, count)));
                    }
                }
                return categories;
            }

            @Override
            protected void onPostExecute(List<Category> categories) {
                // The fragment may have been detached while counting; then the result is dropped.
                if (getActivity() != null) {
                    setListAdapter(new ArrayAdapter<Category>(getActivity(), android.R.layout.simple_list_item_1, categories));
                }
            }
        }.execute();
    }

    static int count(String key) {
        if ("full_schedule".equals(key)) {
            // Only top-level sessions count, those whose parent_activity_oid is null or empty.
            return SyncObject.findByCriteria(Session.class, "parent_activity_oid IS NULL OR parent_activity_oid = ''").size();
        } else if ("Bookmarks".equals(key)) {
            // Only bookmarks of the activities table count.
            return SyncObject.findByCriteria(Bookmark.class, "entity_table_name = 'activities'").size();
        }
        // Speakers, Tracks and Tags count the same list the item step shows; any other key gives
        // an empty list and so 0.
        return ScheduleFilterItemFragment.itemsFor(key).size();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Category category = (Category) l.getItemAtPosition(position);
        // Taps are ignored when the fragment is not hosted by ScheduleFilterActivity.
        if (category == null || !(getActivity() instanceof ScheduleFilterActivity)) {
            return;
        }
        ScheduleFilterActivity activity = (ScheduleFilterActivity) getActivity();
        if ("full_schedule".equals(category.key)) {
            // Bookmarks apply at once with only the category and display name set; the other
            // categories carry their filter column into the item step.
            activity.applySelectedFilter(ScheduleFilterObject.Builder.buildWithNoFilter());
        } else if ("Bookmarks".equals(category.key)) {
            activity.applySelectedFilter(new ScheduleFilterObject.Builder().category(category.key)
                    .displayName(getString(com.pelnenix.bearing.R.string.schedule_filter_bookmarks)).build());
        } else {
            activity.launchFilterItemFragment(new ScheduleFilterObject.Builder().category(category.key)
                    .columnName(ScheduleFilterCategoryMapping.getFilterColumnByCategory(category.key)).build());
        }
    }
}
