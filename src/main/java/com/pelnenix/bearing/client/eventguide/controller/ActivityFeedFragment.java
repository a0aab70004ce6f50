/*
 * Builds a SocialWallModel for the requested feed type and wires a SocialWallAdapter to it as both
 * the list adapter and a model delegate, then starts the first load. A click maps the list
 * position back to the model's entity and opens its url through the Navigator.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.client.eventguide.eventcompass.ParsedEntity;
import com.pelnenix.bearing.client.eventguide.eventcompass.SocialWallAdapter;
import com.pelnenix.bearing.client.eventguide.eventcompass.SocialWallModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * A feed tab of the event compass: the filtered feed or all activity, chosen by the argument
 * "feedsModelType" (a SocialWallModel.Type value). Tapping an item opens the entity it is about.
 */
public class ActivityFeedFragment extends ListViewFragment {

    private static final String TAG = ActivityFeedFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;

    /** The adapter shows a padding row and an empty row before the items. */
    private static final int HEADER_ROWS = 2;

    private SocialWallModel model;
    private BitmapHandlerFactory bitmapHandlerFactory;

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        // Missing extras and a missing key both fall back to UNFILTERED.
        int typeValue = intentExtras != null
                ? intentExtras.getInt("feedsModelType", SocialWallModel.Type.UNFILTERED.value())
                : SocialWallModel.Type.UNFILTERED.value();
        model = new SocialWallModel(SocialWallModel.Type.fromValue(typeValue));

        SocialWallAdapter adapter = new SocialWallAdapter(model, getActivity());
        adapter.setBitmapHandler(getBitmapHandlerFactory().getListBitmapHandler());
        adapter.setDelegate(this);
        // The adapter is registered as the model's delegate before loadWithMore is called, so it
        // hears the results of that first load.
        model.addDelegate(adapter);
        setListAdapter(adapter);

        model.loadWithMore(false);
    }

    private BitmapHandlerFactory getBitmapHandlerFactory() {
        // Made on first use from the current activity and then kept, with the default avatar
        // drawable set as its default loadable.
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
            bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.default_avatar);
        }
        return bitmapHandlerFactory;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Clicks before setupDataSource has made the model are ignored, and so are clicks on rows
        // the adapter reports as disabled.
        if (model == null || !getListAdapter().isEnabled(position)) {
            return;
        }
        // Subtracting HEADER_ROWS turns a list position into a model index, so position 2 is the
        // first item.
        ParsedEntity entity = model.getParsedEntity(position - HEADER_ROWS);
        // Only an entity that exists yields a url. Otherwise the click opens nothing.
        String nxUrl = entity != null && entity.exists() ? entity.getNxUrl() : null;
        if (DEBUG) CCLogger.log(TAG, "onListItemClick", "position=" + position + " url=" + nxUrl);
        if (nxUrl != null) {
            Navigator.getInstance().openUrl(nxUrl, getActivity());
        }
    }

    @Override
    public IModel getModel() {
        return model;
    }
}
