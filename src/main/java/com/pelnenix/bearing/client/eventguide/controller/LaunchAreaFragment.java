/*
 * Displays the active event's launch items in a three-column grid. onStart sets the title and,
 * unless backstackPopped is set, loads the items on a worker thread and starts the banners; onStop
 * always stops them. Loading builds a Navigable from LaunchButtonDataSource and maps its children
 * to NavigableElements. It then hands the result to LaunchItemAdapter, which binds each element's
 * title, icon key and tag. Clicks go to the hosting GuideActivity, which is the cells' click
 * listener. In any other activity the cells get neither a listener nor a bitmap handler.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.eventextras.LaunchIconImageView;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.BetterRecyclerView;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.bearing.widget.Navigable;
import com.pelnenix.bearing.widget.NavigableAdapter;
import com.pelnenix.bearing.widget.NavigableElement;
import com.pelnenix.bearing.widget.NavigableElementFactory;
import com.pelnenix.bearing.widget.NavigableFragment;

import java.util.List;

/**
 * The phone home of an event: its launch items as a grid (a tap goes to the event guide's
 * onClick through the item tagged on the view) over the theme's background image and, while
 * shown, the banners.
 */
public class LaunchAreaFragment extends FullScreenImageFragment implements NavigableFragment, Navigator.NxUrlDefined, BannerFragment.Bannerable {

    /**
     * Number of grid cells per row given to the GridLayoutManager.
     */
    private static final int COLUMNS = 3;

    /**
     * Set when the back stack is popped on the way to another screen (drawer navigation): the
     * home then only passes by, so it neither loads its items nor starts the banners.
     */
    public static boolean backstackPopped;

    /**
     * Also handed out by getRecycler for navigation.
     */
    private BetterRecyclerView recycler;
    private LaunchItemAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_launch_area, container, false);
        recycler = (BetterRecyclerView) view.findViewById(R.id.cc_launch_area_recycler);
        recycler.setLayoutManager(new GridLayoutManager(inflater.getContext(), COLUMNS));
        adapter = new LaunchItemAdapter();
        recycler.setAdapter(adapter);
        recycler.setEmptyView(view.findViewById(android.R.id.empty));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null) {
            getActivity().setTitle(event.getName());
        }
        // The flag is consumed on the first onStart after it is set, so only that one start skips
        // loading and banners. onStop still calls stopBanners in that case.
        if (backstackPopped) {
            backstackPopped = false;
        } else {
            loadLaunchItems();
            startBanners();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopBanners();
    }

    private void loadLaunchItems() {
        // THREAD_POOL_EXECUTOR lets this load run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        new AsyncTask<Void, Void, Navigable>() {
            @Override
            protected Navigable doInBackground(Void... params) {
                // The query and the element map are both built off the main thread, and the
                // Navigable carries the items and their map together.
                List<LaunchItem> items = new LaunchButtonDataSource().getLaunchItems();
                Navigable navigable = new Navigable(items);
                navigable.setItemsMap(new NavigableElementFactory().createItemMap(navigable.getChildrenCopy()));
                return navigable;
            }

            @Override
            protected void onPostExecute(Navigable navigable) {
                // adapter is assigned only in onCreateView; the check drops a result that arrives
                // before that.
                if (adapter != null) {
                    adapter.setData(navigable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public BetterRecyclerView getRecycler() {
        return recycler;
    }

    @Override
    public Uri getNxUrl() {
        // Built from the active event, so the url names that event's guide home.
        return EventContentProvider.getEventGuideHomeUri(ActiveEventHelper.getActiveEvent(this)).build();
    }

    @Override
    public void startBanners() {
        // Banners run at activity level, with this fragment given as the Bannerable.
        BannerFragment.startBanners(getActivity(), this);
    }

    @Override
    public void stopBanners() {
        BannerFragment.stopBanners(getActivity());
    }

    static class LaunchItemHolder extends RecyclerView.ViewHolder {
        final LaunchIconImageView icon;
        final TextView title;

        LaunchItemHolder(View itemView) {
            super(itemView);
            // Child views are looked up once per holder and reused on every bind.
            icon = (LaunchIconImageView) itemView.findViewById(R.id.cc_launch_item_icon);
            title = (TextView) itemView.findViewById(R.id.cc_launch_item_title);
        }
    }

    class LaunchItemAdapter extends NavigableAdapter<LaunchItemHolder> {

        @Override
        public LaunchItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_launch_item, parent, false);
            LaunchItemHolder holder = new LaunchItemHolder(view);
            // Only a GuideActivity provides the bitmap handler the icon loads with and the onClick
            // that reads the cell's tag.
            if (getActivity() instanceof GuideActivity) {
                holder.icon.setBitmapHandler(((GuideActivity) getActivity()).getBitmapHandler());
                view.setOnClickListener((GuideActivity) getActivity());
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(LaunchItemHolder holder, int position) {
            NavigableElement element = getElements().get(position);
            holder.title.setText(element.getTitle());
            // The tag carries the navigable, which the activity's onClick uses to decide what to
            // open.
            holder.itemView.setTag(element.getNavigable());
            // Only LaunchItem navigables set an icon key.
            if (element.getNavigable() instanceof LaunchItem) {
                holder.icon.setKey(((LaunchItem) element.getNavigable()).getIconName());
            }
        }
    }
}
