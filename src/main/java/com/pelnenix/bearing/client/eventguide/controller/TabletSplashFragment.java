/*
 * Shows the tablet launch screen, hiding or showing its background image according to a static
 * flag, and drives a toolbar search action from it. The search text and expanded state live in a
 * lazily created SearchParcel. That parcel is saved to and restored from the instance bundle under
 * "search_parcel", so a rebuilt menu can refill and re-expand the search view. Expand and collapse
 * events reach the parcel in one of two ways: a BaseToolbarActivity host calls the delegate
 * registered between onStart and onStop, and any other host triggers a listener set on the menu
 * item. A submitted query is handed to Navigator as the "query" extra of an intent.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.helper.SearchParcel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * This class implements the launcher view for the tablet interface.
 *
 * @see FullScreenImageFragment
 */
@SuppressWarnings("unused")
public class TabletSplashFragment extends FullScreenImageFragment implements Navigator.NxUrlDefined,
    BaseToolbarActivity.ExpandSearchDelegate {

    /**
     * Screen transition flag: when set, the background image of this view is hidden.
     */
    @Deprecated
    public static boolean showSolidBackground;

    /**
     * Stores the search text and the open query state
     */
    private SearchParcel searchParcel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // If the bundle lacks the key this stays null, and getSearchParcel later creates an
            // empty parcel.
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }
        // Without this call onCreateOptionsMenu is never invoked for this fragment, so the search
        // action would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tablet_view_launch_area, container, false);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onStart() {
        super.onStart();
        final ImageView imageBackground = (ImageView) getView().findViewById(R.id.cc_event_guide_launcher_background);

        // The flag is static, so it is set from outside before this fragment starts and is read
        // once per start; onStop resets it to false.
        if (showSolidBackground) {
            // Hide the background image
            imageBackground.setVisibility(View.GONE);
        } else {
            imageBackground.setVisibility(View.VISIBLE);
        }

        // Hide title in home screen.
        getActivity().setTitle(null);
        // Registering here and removing in onStop means toolbar expand and collapse events update
        // this parcel only while the fragment is started.
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).addExpandSearchDelegate(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).removeExpandSearchDelegate(this);
        }
        // Once this fragment is stopped, the background image is shown again by default.
        showSolidBackground = false;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The menu is built only while attached to an activity; otherwise nothing is inflated.
        if (getActivity() != null) {
            inflater.inflate(R.menu.map_fragment, menu);

            final MenuItem item = menu.findItem(R.id.action_search);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

            // when returning from the search list, the search view may have content already and the
            // action item may need to be expanded without the user tapping it.
            final String queryText = getSearchParcel().getOngoingSearch().toString();
            // Both values are captured before the runnable is queued, so it restores the state as
            // it was at menu creation even if the query listener below changes the parcel first.
            final boolean isExpanded = getSearchParcel().isSearchExpanded();
            // Posting defers setQuery and the collapse check until the search view's queue runs
            // them, after the expand further down has already happened.
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    searchView.setQuery(queryText, false);
                    // When the saved state is collapsed but the activity still reports an expanded
                    // search view, the item is collapsed so the bar matches the parcel.
                    if (!isExpanded) {
                        final Activity activity = getActivity();
                        if (null != activity //
                                && activity instanceof AViewController
                                && ((AViewController) activity).isSearchViewExpanded()) {
                            MenuItemCompat.collapseActionView(item);
                        }
                    }
                }
            });

            // With the text set by the runnable, a parcel holding "hall" and expanded true comes
            // back as an open search box containing "hall".
            if (getSearchParcel().isSearchExpanded()) {
                item.expandActionView();
                searchView.setIconified(false);
            }

            searchView.setQueryHint(getString(com.pelnenix.bearing.R.string.fts_search_hint));

            // Set the listener for the query text submit
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // The intent has no action or component; it only carries the query text for
                    // Navigator to route.
                    Intent intent = new Intent();
                    intent.putExtra("query", query);
                    Navigator.getInstance().handleSearch(getActivity(), intent);
                    // When the listener below is installed, this collapse also reaches
                    // onCollapseSearchView and clears the stored text.
                    item.collapseActionView();
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Every keystroke is kept in the parcel so it survives a menu rebuild or a
                    // saved state.
                    getSearchParcel().setOngoingSearch(query);
                    return true;
                }
            });

            // BaseToolbarActivity hosts report these events through the delegate registered in
            // onStart, so the item listener is only set for other hosts.
            if (!(getActivity() instanceof BaseToolbarActivity)) {
                // Set a listener to signal expanded/collapsed events from the action widget
                MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        onCollapseSearchView(menuItem);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        onExpandSearchView(menuItem);
                        return true;
                    }
                });
            }

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        searchParcel = getSearchParcel();
        // The live expanded state of the activity's search view is written just before saving, so
        // a restore reflects the view rather than the last recorded event; the host must be an
        // AViewController for this cast.
        searchParcel.setSearchExpanded(((AViewController) getActivity()).isSearchViewExpanded());
        outState.putParcelable("search_parcel", searchParcel);
    }

    @Override
    public Uri getNxUrl() {
        // The home URI is built for whichever event ActiveEventHelper reports as active for this
        // fragment.
        Event myEvent = ActiveEventHelper.getActiveEvent(this);
        return EventContentProvider.getEventGuideHomeUri(myEvent).build();
    }

    /**
     * Lazy loading SearchParcel.
     *
     * @return SearchParcel instance.
     */
    private SearchParcel getSearchParcel() {
        // Lazy creation gives every caller a non-null parcel, including before onCreate restores
        // one or when the bundle had none.
        if (null == searchParcel) {
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

    @Override
    public void onExpandSearchView(final MenuItem menuItem) {
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView(final MenuItem menuItem) {
        // The typed text is dropped along with the expanded flag, so the next menu rebuild does
        // not bring it back.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSearchExpanded(false);
    }
}
