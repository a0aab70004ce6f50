/*
 * Feeds three cursors from the game content provider into one expandable adapter: the categories,
 * achievements and player progress of the selected event. The completion counts from that adapter
 * are shown above the list. Each loader's result goes to its own setter, after which the counts
 * are read back and the list is re-measured. The list is given a fixed height equal to the sum of
 * its visible rows so that it can sit inside a scrolling parent.
 */
package com.pelnenix.bearing.game;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.widget.ExpandableAchievementsAdapter;

/**
 * My progress tab of the game screen: the achievements of the event grouped by category, each with
 * the player's progress, and the completed/total counts above them. The list reloads whenever the
 * game provider's categories, achievements or player progress change.
 */
public class MyProgressFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TITLE = "My Progress";

    /**
     * Loader ids; onCreateLoader and onLoadFinished treat any id other than the first two as the
     * progress loader.
     */
    private static final int CATEGORIES_LOADER = 0;
    private static final int ACHIEVEMENTS_LOADER = 1;
    private static final int PROGRESS_LOADER = 2;

    private ExpandableAchievementsAdapter adapter;
    private ExpandableListView listView;
    private TextView achievementsStats;
    private TextView categoriesStats;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.game_my_progress_fragment, container, false);
        achievementsStats = (TextView) root.findViewById(R.id.game_progress_achievements_stats);
        categoriesStats = (TextView) root.findViewById(R.id.game_progress_categories_stats);
        listView = (ExpandableListView) root.findViewById(R.id.game_progress_list);

        adapter = new ExpandableAchievementsAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new GroupClickListener(this));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a selected event no loader starts and the list stays empty.
        if (Event.getSelectedEventOid() != null) {
            LoaderManager loaderManager = getLoaderManager();
            loaderManager.initLoader(CATEGORIES_LOADER, null, this);
            loaderManager.initLoader(ACHIEVEMENTS_LOADER, null, this);
            loaderManager.initLoader(PROGRESS_LOADER, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection is read when each loader is created, so all three filter on the event that
        // is current at that moment.
        String[] eventArgs = new String[] { Event.getSelectedEventOid() };
        switch (id) {
            case CATEGORIES_LOADER:
                // Categories and achievements come sorted by their position column; progress rows
                // are given no order.
                return new CursorLoader(getActivity(), GameContentProvider.getUri("categories"),
                        new String[] { "uid", "name" }, "event_oid = ?", eventArgs, "position");
            case ACHIEVEMENTS_LOADER:
                return new CursorLoader(getActivity(), GameContentProvider.getUri("achievements"),
                        new String[] { "uid", "category_uid", "name", "points" }, "event_oid = ?", eventArgs, "position");
            default:
                return new CursorLoader(getActivity(), GameContentProvider.getUri("player_progress"),
                        new String[] { "achievement_uid", "completed", "total" }, "event_oid = ?", eventArgs, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case CATEGORIES_LOADER:
                adapter.setCategoriesCursor(cursor);
                break;
            case ACHIEVEMENTS_LOADER:
                adapter.setAchievementsCursor(cursor);
                break;
            default:
                adapter.setPlayerProgressCursor(cursor);
                break;
        }

        // Runs after each of the three loads, so the counts are refreshed as each cursor arrives,
        // including before the others have loaded.
        ExpandableAchievementsAdapter.Stats stats = adapter.getStats();
        achievementsStats.setText(stats.getAchievementsStats());
        categoriesStats.setText(stats.getCategoriesStats());
        // -1 matches no group, so every group is measured as it currently is.
        setListViewHeight(listView, -1);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter copies the rows when a cursor is set, so nothing refers to the old cursor.
    }

    /**
     * The list sits in a scroll view under the counts, so it is sized to all its rows. The group
     * at groupPosition is about to toggle: it is measured as it will be after the click. Pass -1 to
     * measure the list as it is.
     */
    void setListViewHeight(ExpandableListView listView, int groupPosition) {
        ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
        if (listAdapter == null) {
            return;
        }

        // Before the first layout the list has no width, so the screen width is used instead.
        int width = listView.getWidth() > 0 ? listView.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        // An unspecified height lets each row report its natural height for the measured width.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        int rows = 0;

        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            // Flips the state only for the group about to toggle. Example: if group 2 is collapsed
            // and groupPosition is 2, it is measured expanded; with -1 every group keeps its
            // state.
            boolean expanded = listView.isGroupExpanded(i) != (i == groupPosition);
            // No convertView is passed, so no recycled view is offered for measuring.
            View groupView = listAdapter.getGroupView(i, expanded, null, listView);
            groupView.measure(widthSpec, heightSpec);
            totalHeight += groupView.getMeasuredHeight();
            rows++;

            if (expanded) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    // The last-child flag is true only for the group's final child, matching what
                    // ExpandableListView passes.
                    View childView = listAdapter.getChildView(i, j, j == listAdapter.getChildrenCount(i) - 1, null, listView);
                    childView.measure(widthSpec, heightSpec);
                    totalHeight += childView.getMeasuredHeight();
                    rows++;
                }
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers fall only between rows. Example: three rows of 40 px with 2 px dividers give
        // 120 + 4 = 124; an empty list gets 0.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, rows - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
