/*
 * Shows one level of a multilevel list. Its adapter, title, table name, search and next-level URLs
 * all come from an MLLAdapterFetcher, which is built from the fragment arguments or restored from
 * saved state. A tapped row records its position and navigates to the URL built for either a list
 * row or a full text search result. When the user returns and Bookmark reports a change for this
 * list, restoreListPosition either reloads the list or refreshes the tapped row's bookmark. Search
 * text and expanded state live in a SearchParcel that survives recreation, and submitting or
 * collapsing a search swaps in a fresh adapter.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.helper.SearchParcel;
import com.pelnenix.bearing.client.eventguide.list.multilevel.ListUrlBuilder;
import com.pelnenix.bearing.client.eventguide.list.multilevel.MLLAdapterFetcher;
import com.pelnenix.bearing.client.eventguide.list.search.FullTextSearchLoaderHandler;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.PerformanceLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class MultilevelListFragment extends ListViewFragment implements BaseToolbarActivity.ExpandSearchDelegate
{

    public static final String TAG = MultilevelListFragment.class.getSimpleName();

    private MLLAdapterFetcher adapterFetcher;
    private SearchParcel searchParcel;

    private String listTitle;
    private String hasChangedName;

    /**
     * Position of the last tapped row, or -1 when no row has been tapped; it is saved across
     * recreation and read by updateBookmark.
     */
    int clickedPosition;

    /**
     * Builds the analytics view title from the list title and the fetcher's template. For example,
     * title "Speakers", list name "speakers" and level 2 give "Speakers { listName: speakers,
     * level: 2 }"; without a template both values are empty.
     */
    private String getMetricsTitle()
    {
        StringBuilder metricsBuilder = new StringBuilder();

        metricsBuilder.append(listTitle);
        metricsBuilder.append(" { ");
        metricsBuilder.append("listName: ");

        ListTemplate listTemplate = adapterFetcher == null ? null : adapterFetcher.getListTemplate();
        metricsBuilder.append(listTemplate == null ? "" : listTemplate.getListName());
        metricsBuilder.append(", level: ");
        metricsBuilder.append(listTemplate == null ? "" : listTemplate.getListLevel());

        metricsBuilder.append(" }");

        return metricsBuilder.toString();
    }

    @Override
    public void setupDataSourceWithParameters()
    {
        // not using dataSource
    }

    /**
     * The extras are ignored. onCreate calls this only once adapterFetcher exists, and it sets
     * listTitle before onStart uses it for the title and metrics.
     */
    @Override
    protected void setupDataSource(Bundle intentExtras)
    {
        ListAdapter listAdapter = adapterFetcher.generateAdapter(getActivity());

        this.setListAdapter(listAdapter);
        listTitle = adapterFetcher.getTitle();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        if (l != null)
        {
            // Remembered so that updateBookmark knows which row to refresh when the user comes
            // back.
            clickedPosition = position;
            Object theObject = l.getItemAtPosition(position);
            String navigateUrl = null;

            // List rows are JSON objects, full text search results are cursors
            if (theObject instanceof JSONObject)
            {
                JSONObject objectJSON = (JSONObject) theObject;
                navigateUrl = ListUrlBuilder.multiLevelListNextUrl(adapterFetcher, objectJSON);
            }
            else if (theObject instanceof Cursor)
            {
                navigateUrl = FullTextSearchLoaderHandler.navigationUrlForCursor((Cursor) theObject);
            }

            if (DebugConstants.DEBUG)
                CCLogger.log("Got the object: " + theObject);

            // For an item that is neither a JSON row nor a cursor, navigateUrl is still null at
            // this point.
            navigateToUrl(navigateUrl, getActivity());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putParcelable("adapter_fetcher", adapterFetcher);
        outState.putInt("clicked_position", clickedPosition);

        // The expanded state is read from the host activity at save time, so the host must be an
        // AViewController for this cast.
        searchParcel = getSearchParcel();
        searchParcel.setSearchExpanded(((AViewController) getActivity()).isSearchViewExpanded());
        outState.putParcelable("search_parcel", searchParcel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // -1 marks that no row has been tapped; a saved value replaces it below.
        clickedPosition = -1;

        if (savedInstanceState != null)
        {
            adapterFetcher = savedInstanceState.getParcelable("adapter_fetcher");
            clickedPosition = savedInstanceState.getInt("clicked_position");
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }

        // A restored fetcher only has its callback re-initialised against the new activity, while
        // a missing one is built from the arguments; with neither, the fragment has no fetcher and
        // sets no adapter.
        if (adapterFetcher == null && getArguments() != null)
        {
            adapterFetcher = new MLLAdapterFetcher(getArguments(), getActivity());
        }
        else if (adapterFetcher != null)
        {
            adapterFetcher.initCallback(getActivity(), true);
        }

        setHasOptionsMenu(true);

        // Must run after the fetcher is set, because the key it builds comes from the fetcher's
        // list template.
        initHasChangedName();

        if (adapterFetcher != null)
        {
            setupDataSource(savedInstanceState);
        }
    }

    /**
     * Creates the parcel lazily, so callers never get null even when nothing was restored.
     */
    private SearchParcel getSearchParcel()
    {
        if (searchParcel == null)
        {
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

    /**
     * Builds the key passed to Bookmark.hasChanged from the list name followed by the level, for
     * example "speakers" and 2 give "speakers2"; without a template the class name is used.
     */
    private void initHasChangedName()
    {
        ListTemplate listTemplate = null;
        if (adapterFetcher != null)
        {
            listTemplate = adapterFetcher.getListTemplate();
        }

        if (listTemplate != null)
        {
            hasChangedName = listTemplate.getListName() + listTemplate.getListLevel();
        }
        else
        {
            hasChangedName = MultilevelListFragment.class.getName();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (adapterFetcher != null)
        {
            adapterFetcher.onRestore(getActivity(), savedInstanceState);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        setTitle(listTitle);

        String tableName = null;
        if (adapterFetcher != null)
        {
            tableName = adapterFetcher.getTableName();
        }

        // Registered here and removed in onStop, so a toolbar activity forwards search expand and
        // collapse only while this fragment is started.
        if (getActivity() instanceof BaseToolbarActivity)
        {
            ((BaseToolbarActivity) getActivity()).addExpandSearchDelegate(this);
        }

        // The metrics title is stored in the shared metrics values before the page view is
        // reported; tableName stays null without a fetcher.
        String metricsTitle = getMetricsTitle();
        getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, metricsTitle);
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_MULTILEVEL_LIST, tableName, getArguments(), getMetricsStringValues());
    }

    /**
     * Reloads the whole list by re-initialising the callback and restarting the loader, then
     * replacing the old adapter with a fresh one from generateAdapter with true.
     */
    private void resetListForBookmarkChanges()
    {
        if (adapterFetcher != null)
        {
            adapterFetcher.initCallback(getActivity(), true);
            adapterFetcher.restartLoader(getActivity());

            // Replace the old adapter with a fresh one for the restarted loader
            ListAdapter listAdapter = adapterFetcher.generateAdapter(getActivity(), true);
            setListAdapter(listAdapter);

        }
    }

    @Override
    protected void restoreListPosition()
    {
        if (!Bookmark.hasChanged(hasChangedName))
        {
            super.restoreListPosition();
        }
        else
        {
            // Posted so it runs after the list view has been laid out; by then the fragment may
            // have lost its view, hence the null checks. The scroll position and top offset are
            // restored before the bookmark update.
            getListView().post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getView() != null)
                    {
                        ListView listView = getListView();
                        if (listView != null)
                        {
                            listView.setSelectionFromTop(listPosition.getScrollPosition(), listPosition.getTop());
                            updateBookmark();
                        }
                    }
                }
            });
        }
    }

    private void updateBookmark()
    {
        // With no tapped row there is no single item to update, so the whole list is reloaded;
        // otherwise only the tapped row's bookmark is refreshed.
        if (clickedPosition == -1)
        {
            resetListForBookmarkChanges();
        }
        else
        {
            Object item = getListView().getItemAtPosition(clickedPosition);
            // Only JSON rows are updated, and a cursor row from search results is skipped. A row
            // without "oid" throws JSONException, which is logged, and no task runs.
            if (item instanceof JSONObject)
            {
                try
                {
                    String entityOid = ((JSONObject) item).getString("oid");
                    AsyncTask task = new UpdateBookmarkTask(this, item);
                    // The task runs through the New Relic AsyncTask instrumentation, with the
                    // row's oid as its only argument.
                    AsyncTaskInstrumentation.execute(task, entityOid);
                }
                catch (JSONException e)
                {
                    CCLogger.warn(TAG, "updateBookmark", "Unable to set bookmark for item = " + item + " - " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (DebugConstants.DEBUG)
            CCLogger.log(TAG, "onStop");

        if (getActivity() instanceof BaseToolbarActivity)
        {
            ((BaseToolbarActivity) getActivity()).removeExpandSearchDelegate(this);
        }

        if (DebugConstants.DEBUG_PERFORMANCE)
        {
            PerformanceLogger.stopMethodTracing("multilevel_list_fragment");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Search is offered only when the fetcher enables it; without a fetcher there is nothing to
        // search.
        if (adapterFetcher != null && adapterFetcher.searchEnabled())
        {
            inflater.inflate(R.menu.multi_level_list_fragment, menu);

            final MenuItem searchItem = menu.findItem(R.id.action_search);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            // The query and expanded state are read now and applied in a posted runnable once the
            // search view is attached; setQuery with false restores the text without submitting
            // it.
            final String queryText = getSearchParcel().getOngoingSearch().toString();
            final boolean isExpanded = getSearchParcel().isSearchExpanded();
            searchView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    searchView.setQuery(queryText, false);
                    // If the saved state says collapsed but the activity still reports its search
                    // view as expanded, the item is collapsed so the two agree.
                    if (!isExpanded)
                    {
                        Activity activity = getActivity();
                        if (activity != null && activity instanceof AViewController)
                        {
                            AViewController viewController = (AViewController) activity;
                            if (viewController.isSearchViewExpanded())
                            {
                                MenuItemCompat.collapseActionView(searchItem);
                            }
                        }
                    }
                }
            });

            // A saved expanded state is reapplied: the item is expanded and the search field is
            // opened instead of showing only its icon.
            if (getSearchParcel().isSearchExpanded())
            {
                searchItem.expandActionView();
                searchView.setIconified(false);
            }

            if (adapterFetcher != null)
                searchView.setQueryHint(adapterFetcher.getSearchHint());

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String s)
                {
                    // On submit the fetcher switches to search mode, a new adapter is set for it,
                    // and only then is the query run; clearing focus takes the cursor out of the
                    // search field.
                    adapterFetcher.startSearch(getActivity());
                    ListAdapter listAdapter = adapterFetcher.generateAdapter(getActivity());
                    setListAdapter(listAdapter);
                    adapterFetcher.onSearch(s, getActivity());
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s)
                {
                    // Each change is only stored so the text can be saved and restored; no search
                    // starts until submit.
                    getSearchParcel().setOngoingSearch(s);
                    return true;
                }
            });

            // A BaseToolbarActivity already forwards expand and collapse through the delegate
            // registered in onStart, so this listener is added only for other hosts.
            if (!(getActivity() instanceof BaseToolbarActivity))
            {
                MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener()
                {

                    /**
                     * Make sure to clear the search query/adapter in the
                     * original cursor loader
                     */
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem)
                    {
                        onCollapseSearchView(menuItem);
                        return true;  // Return true to collapse action view
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem)
                    {
                        onExpandSearchView(menuItem);
                        return true;  // Return true to expand action view
                    }

                });
            }
        }
    }

    @Override
    public void onExpandSearchView(MenuItem item)
    {
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView(MenuItem item)
    {
        // Collapsing clears the saved text and expanded flag, ends the search in the fetcher and
        // swaps back to a normal adapter; this needs adapterFetcher to be non-null.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSearchExpanded(false);

        adapterFetcher.clearSearch(getActivity());

        // Return to normal cursor loader
        ListAdapter listAdapter = adapterFetcher.generateAdapter(getActivity());
        setListAdapter(listAdapter);
    }

}
