/*
 * Shows one named custom list for the active event and reports a page view for it. onCreate
 * installs an adapter that starts with no data. onViewCreated starts loader 101, whose ModelLoader
 * wraps a CustomListModel. onLoadFinished hands the loaded CursorModel to that adapter, and
 * onLoaderReset clears it again. Tapping a row logs the link, then opens the row's app_url as an
 * intent, or falls back to navigating to a URL built from the row. onStart and onStop start and
 * stop the banners as a pair.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.eventguide.list.multilevel.ListUrlBuilder;
import com.pelnenix.bearing.client.eventguide.model.CustomListModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.JSONListWithPendingViewAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.navigator.IntentBuilder;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

import org.json.JSONObject;

public class CustomListFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<CursorModel<?>>, BannerFragment.Bannerable {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupDataSource(getParameters());
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        int loaderId = 101;
        Loader<?> loader = getLoaderManager().getLoader(loaderId);

        // Keeps the existing loader only when it already targets this fragment's list. After a
        // configuration change, initLoader reattaches to it and delivers its cached result.
        // Otherwise restartLoader drops whatever loader 101 holds, which may be one left by a
        // different list, and builds a new one through onCreateLoader.
        if (matches(loader)) {
            getLoaderManager().initLoader(loaderId, null, this);
        }
        else {
            getLoaderManager().restartLoader(loaderId, null, this);
        }
    }

    /**
     * Compares the URI of the existing loader's ongoing model with the URI for this fragment:
     * active event, then "custom-lists", then the listName argument. It returns false when there
     * is no loader, when the loader is not a ModelLoader, or when its model is not a
     * CustomListModel.
     */
    private boolean matches(Loader<?> loader) {
        boolean matches = false;
        if (loader instanceof ModelLoader) {
            Model model = ((ModelLoader) loader).getOngoingModel();
            if (model instanceof CustomListModel) {
                Uri otherUri = ((CustomListModel) model).getContentUri();
                Uri thisUri = EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "custom-lists").appendPath(getArguments().getString("listName")).build();
                matches = thisUri.equals(otherUri);
            }
        }
        return matches;
    }

    /**
     * Produces the analytics title from the activity title, or from listName when there is no
     * activity or no title. For example, title "Sessions" and listName "talks" give "Sessions {
     * listName: talks }". A missing listName is appended as the text "null".
     */
    private String getMetricsTitle() {
        StringBuilder stringBuilder = new StringBuilder();

        String metricTitle = null;
        if (getActivity() != null && getActivity().getTitle() != null) {
            metricTitle = getActivity().getTitle().toString();
        }
        if (metricTitle == null) {
            metricTitle = getParameters().getString("listName");
        }
        stringBuilder.append(metricTitle);
        stringBuilder.append(" { ");
        stringBuilder.append("listName: ")
                .append(getParameters().getString("listName"));
        stringBuilder.append(" }");

        return stringBuilder.toString();
    }

    @Override
    public void onStart() {
        super.onStart();
        startBanners();
        // Picks the title in this order: the "title" string, then a "title" string array joined
        // with commas (for example {"A","B"} becomes "A,B"), then listName. An empty string from
        // the first two steps also falls through to listName, and the final default is "".
        String title = getArguments().getString("title");
        if (title == null) {
            final String[] titles = getArguments().getStringArray("title");
            if (titles != null) {
                title = TextUtils.join(",", titles);
            }
        }
        if (TextUtils.isEmpty(title)) {
            title = getArguments().getString("listName", "");
        }

        setTitle(title);

        TrackedParameterMap params = getMetricsStringValues();

        //we add the 'pretty' title to the map separately
        params.put(TrackedParameterType.VIEW_TITLE, getMetricsTitle());
        //now log the fact that the page was viewed

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_CUSTOM_LIST,
                null,
                getArguments(),
                params);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopBanners();
    }

    @Override
    public void onLoadFinished(Loader<CursorModel<?>> loader, CursorModel<?> data) {
        // The adapter is only an ADataSourceAdapter if setupDataSource ran with non-null
        // parameters; otherwise the loaded data is dropped.
        ListAdapter adapter = getListAdapter();

        if (adapter instanceof ADataSourceAdapter) {
            ((ADataSourceAdapter) adapter).setModel(data);
        }
    }

    @Override
    public ModelLoader onCreateLoader(int id, Bundle bundle) {
        return new ModelLoader(getActivity(), new CustomListModel(getParameters()));
    }

    @Override
    public void onLoaderReset(Loader<CursorModel<?>> loader) {
        // Passing null detaches the adapter from the cursor-backed model before the loader
        // releases it.
        ListAdapter adapter = getListAdapter();

        if (adapter instanceof ADataSourceAdapter) {
            ((ADataSourceAdapter) adapter).setModel(null);
        }
    }

    @Override
    public void setupDataSourceWithParameters() {
        // Not used in this implementation
    }

    @Override
    protected void setupDataSource(Bundle parameters) {
        // With null parameters no adapter is set, so onLoadFinished and onLoaderReset both do
        // nothing.
        if (parameters != null){
            // Loads each row's image from its "imageSrc" field into the async image view, while
            // the "list_item_name" field fills the title view.
            ImageBinder binder = new RemoteImageBinder(R.id.list_item_async_image, null, "imageSrc");
            // The adapter starts with no data; rows appear only when onLoadFinished supplies the
            // model.
            JSONListWithPendingViewAdapter customListAdapter = new JSONListWithPendingViewAdapter(getActivity(), null, R.layout.list_item_guide_no_image, new String[]{"list_item_name"}, new int[]{R.id.list_item_title}, binder);
            setListAdapter(customListAdapter);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (l != null){
            // Rows in this list are JSON objects, so the cast depends on the adapter that
            // setupDataSource installed.
            JSONObject object = (JSONObject) l.getItemAtPosition(position);

            if (object != null) {
                String app_url = object.optString("app_url");

                String nextUrl = ListUrlBuilder.customListNextUrl(object);

                // Logs both candidate destinations before the choice is made, so the event is
                // recorded whichever path is taken.
                AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_LIST, app_url, nextUrl);

                Intent intent = IntentBuilder.buildIntentFromUrl(getActivity(), app_url);

                // A direct intent built from app_url takes precedence; nextUrl is only used when
                // no intent can be built.
                if (intent != null) {
                    getActivity().startActivity(intent);
                } else {
                    navigateToUrl(nextUrl, getActivity());
                }
            }
        }
    }

    @Override
    protected void navigateToUrl(String url, Activity context) {
        Navigator.getInstance().navigateToUrl(url, context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void startBanners() {
        BannerFragment.startBanners(getActivity(), this);
    }

    public void stopBanners() {
        BannerFragment.stopBanners(getActivity());
    }
}
