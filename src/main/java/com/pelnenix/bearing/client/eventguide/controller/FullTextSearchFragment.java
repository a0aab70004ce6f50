/*
 * Runs a full-text search and shows the results in a sectioned cursor list, with a search view in
 * the options menu. Queries come from setSearchQuery, the "search" argument or submitted text.
 * Each query restarts loader 100 through FullTextSearchLoaderHandler, which reports back through
 * onLoaderResult and onLoaderReset. A SearchParcel holds the ongoing text and whether the search
 * view is expanded. Both the parcel and the loader handler are parceled in onSaveInstanceState and
 * restored in onCreate. Tapping a result opens the event guide with a URL taken from that row's
 * cursor.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.helper.SearchParcel;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.list.search.FullTextSearchLoaderHandler;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

/**
 * Full Text Search entry point, responsible for displaying search items results
 * from the Event Guide.
 * 
 * This fragment uses a model to store search results in a Cursor, which is
 * wrapped with its own adapter.
 */
public class FullTextSearchFragment extends ABaseListViewFragment implements
        FTSCallback, BaseToolbarActivity.ExpandSearchDelegate {
    public static final String TAG = FullTextSearchFragment.class
            .getSimpleName();

    /**
     * Must be set before onCreate to take effect, and only on a fresh creation. A non-empty
     * "search" argument overrides it.
     */
    String query;

    SectionCursorAdapter adapter;

    private SearchParcel searchParcel;

    /**
     * Start time of the pending search in milliseconds; 0 means no search is being timed.
     */
    private long ftsStartTime;

    /**
     * Builds and runs the search loader. onCreate either restores it from state or creates it.
     */
    private FullTextSearchLoaderHandler util;

    public void setSearchQuery(String searchQuery) {
        this.query = searchQuery;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each row binds cursor column 3 into the inflated list_item_simple root, which must be a
        // TextView or bindView's cast fails.
        adapter = new SectionCursorAdapter(getActivity(), null,
                R.layout.list_header, 1) {
            @Override
            public View newView(Context context, Cursor cursor,
                    ViewGroup parent) {
                return FullTextSearchFragment.this.getLayoutInflater(savedInstanceState).inflate(
                        R.layout.list_item_simple, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((TextView) view).setText(cursor.getString(3));
            }

            @Override
            public String formatGroup(String group) {
                // Group values are passed through as table names and shown as their plural display
                // names.
                return EntityMetadata.pluralDisplayNameForTableName(group);
            }

        };

        setListAdapter(adapter);

        // When restoring, the handler and the parcel come back from state, and both query and the
        // arguments are ignored.
        if (savedInstanceState != null) {
            util = savedInstanceState
                    .getParcelable("full_text_search_utility");
            searchParcel = savedInstanceState
                    .getParcelable("search_parcel");
        } else {
            util = new FullTextSearchLoaderHandler(this);

            // query is applied first; a non-empty "search" argument then replaces it.
            util.setQuery(query);

            if (getArguments() != null) {
                String searchParam = getArguments().getString("search");
                if (!TextUtils.isEmpty(searchParam)) {
                    util.setQuery(searchParam);
                }
            }

            // Since search view auto expands and this is the first time
            // creating we manually set the shared search flag
            getSearchParcel().setSearchExpanded(true);
            // Seeds the text that onCreateOptionsMenu later restores into the search view.
            getSearchParcel().setOngoingSearch(util.getQuery());
        }
        // Context and callback are attached on both paths, so a restored handler reports to this
        // instance.
        util.setContext(getActivity());
        util.setCallback(this);

        // We could potentially have a new query, so restart the loader
        if (!StringUtility.isNullOrEmpty(util.getQuery())) {
            // Loader id 100 is shared by every search, so restartLoader replaces any earlier
            // search. An empty query starts nothing.
            ftsStartTime = System.currentTimeMillis();
            getLoaderManager().restartLoader(100, null, util);
        }

        setHasOptionsMenu(true);
    }

    /**
     * Lazy initialization of the search parcel
     */
    private SearchParcel getSearchParcel() {
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(specifyContentViewId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getString(com.pelnenix.bearing.R.string.search));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers for expand and collapse events only while started, and only under a toolbar
        // activity. Otherwise, onCreateOptionsMenu attaches its own listener.
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity())
                    .addExpandSearchDelegate(this);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity())
                    .removeExpandSearchDelegate(this);
        }
    }

    /**
     * Same restart as in onCreate, timed from the moment of submission.
     */
    private void onSearch(String search) {
        ftsStartTime = System.currentTimeMillis();
        util.setQuery(search);
        getLoaderManager().restartLoader(100, null, util);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // If the item is not a Cursor, navigateUrl stays null and the event guide still opens,
        // just without a target URL.
        if (l != null) {
            Object theObject = l.getItemAtPosition(position);
            String navigateUrl = null;

            if (theObject instanceof Cursor) {
                navigateUrl = FullTextSearchLoaderHandler
                        .navigationUrlForCursor((Cursor) theObject);
            }
            Navigator.getInstance()
                    .openUrl(
                            "nx://eventGuide",
                            getActivity(),
                            Intent.FLAG_ACTIVITY_CLEAR_TOP,
                            navigateUrl);
        }
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_list;
    }

    @Override
    public void onLoaderResult(Object result, int loaderID) {
        Cursor cursor = (Cursor) result;
        if ((cursor != null) && (cursor.getCount() == 0)) {
            adapter.swapCursor(null);
        }

        // An empty but non-null cursor is swapped in after the null swap above, so the list shows
        // zero rows.
        adapter.swapCursor(cursor);
        // Logs the duration once per search. A search started at 1000 ms and finished at 1250 ms
        // logs 250. Resetting to 0 keeps later results from being timed again.
        if (ftsStartTime != 0) {
            long ftsDuration = System.currentTimeMillis() - ftsStartTime;
            CCLogger.verbose(TAG, "onLoaderResult", "full text search duration = "
                    + ftsDuration);
            ftsStartTime = 0l;
        }
    }

    @Override
    public void onLoaderReset() {
        // Drops the cursor when the loader resets, so the adapter holds no stale data.
        adapter.swapCursor(null);
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.full_text_search_fragment, menu);

        final MenuItem item = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat
                .getActionView(item);

        // The parcel state is read now, so the posted runnable uses the state as it was when the
        // menu was built.
        final String queryText = getSearchParcel().getOngoingSearch()
                .toString();
        final boolean isExpanded = getSearchParcel().isSearchExpanded();

        // Posted to run after the action view is set up. It restores the text without submitting
        // it, clears focus when there is text, and collapses the view if the saved state was
        // collapsed but the activity reports it expanded.
        searchView.post(new Runnable() {

            @Override
            public void run() {
                searchView.setQuery(queryText, false);
                if (!TextUtils.isEmpty(queryText)) {
                    searchView.clearFocus();
                }
                if (!isExpanded) {
                    Activity activity = getActivity();
                    if (activity != null && activity instanceof AViewController) {
                        if (((AViewController) activity).isSearchViewExpanded()) {
                            MenuItemCompat.collapseActionView(item);
                        }
                    }
                }
            }
        });

        // Expands the view immediately when the parcel says it was expanded.
        if (getSearchParcel().isSearchExpanded()) {
            item.expandActionView();
            searchView.setIconified(false);
        }
        searchView.setQueryHint(getString(com.pelnenix.bearing.R.string.fts_search_hint));

        // Only a submit runs a search. Each edit is merely recorded in the parcel so it can be
        // restored later.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                onSearch(s);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                getSearchParcel().setOngoingSearch(s);
                return true;
            }
        });

        // Determine what to do when the search is collapsed or expanded
        // If we have a toolbar, do nothing, otherwise, attach listeners to
        // react to actions and keep track.
        if (!(getActivity() instanceof BaseToolbarActivity)) {
            MenuItemCompat.setOnActionExpandListener(item,
                    new MenuItemCompat.OnActionExpandListener() {

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            onCollapseSearchView(item);
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            onExpandSearchView(item);
                            return true;
                        }
                    });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Parcels the handler together with its current query for onCreate.
        outState.putParcelable("full_text_search_utility", util);

        // Overriding the default parcel to track shared search
        searchParcel = getSearchParcel();
        // Refreshes the expanded flag from the activity at save time. The host must be an
        // AViewController, or the cast throws.
        searchParcel
                .setSearchExpanded(((AViewController) getActivity())
                        .isSearchViewExpanded());

        outState.putParcelable("search_parcel", searchParcel);
    }

    /**
     * Both callbacks only record the state in the parcel, so a recreated menu restores it.
     */
    @Override
    public void onExpandSearchView(MenuItem item) {
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView(MenuItem item) {
        getSearchParcel().setSearchExpanded(false);
    }
}
