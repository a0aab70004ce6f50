/*
 * Finds the activity's banner fragment by tag and drives it through start and stop. Loading reads
 * the banners table off the main thread, then setBanners swaps in the list and starts again from
 * the first banner. showNext shows one banner and, while running, reposts itself through the
 * main-thread handler. The running flag, the current index and the banners list are shared by
 * these steps. setBanners and showNext run on the main thread, through onPostExecute or the
 * handler.
 */
package com.pelnenix.bearing.client.eventguide.banner;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.bearing.widget.IContentObserverReceiver;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The sponsor banner strip of an event screen (tag {@link #BANNER_TAG}). While a screen that shows
 * banners is started, the event's banners (table banners: asset_url image, url target, in
 * sort_order) rotate; a tap opens the banner's url. Without banners the strip is hidden.
 */
public class BannerFragment extends Fragment implements IContentObserverReceiver {

    private static final String TAG = BannerFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_BANNERS;

    public static final String BANNER_TAG = ActiveEventHelper.BANNER_FRAGMENT_TAG;

    /** How long each banner shows. */
    static final long ROTATION_MILLIS = 8000;

    /** A screen that shows the banners while it is started. */
    public interface Bannerable {
        void startBanners();

        void stopBanners();
    }

    static class Banner {
        final String imageUrl;
        final String url;

        Banner(String imageUrl, String url) {
            this.imageUrl = imageUrl;
            this.url = url;
        }
    }

    /**
     * Bound to the main looper, so rotation steps and banner swaps posted from background work run
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable rotate = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    private LoadableImageView imageView;
    private List<Banner> banners = new ArrayList<Banner>();
    /**
     * -1 means no banner has been shown yet. showNext advances it before use, so the first banner
     * shown is index 0.
     */
    private int current = -1;
    /**
     * While false, showNext still shows a banner but schedules no further rotation.
     */
    private boolean running;

    /** Starts the banners of the activity's banner fragment for the given screen. */
    public static void startBanners(Activity activity, Bannerable bannerable) {
        // Does nothing when the activity is not a FragmentActivity or has no fragment under
        // BANNER_TAG.
        BannerFragment fragment = find(activity);
        if (fragment != null) {
            if (DEBUG) {
                CCLogger.log(TAG, "startBanners", "for " + bannerable);
            }
            fragment.start();
        }
    }

    public static void stopBanners(Activity activity) {
        BannerFragment fragment = find(activity);
        if (fragment != null) {
            fragment.stop();
        }
    }

    private static BannerFragment find(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(BANNER_TAG);
        return (fragment instanceof BannerFragment) ? (BannerFragment) fragment : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The strip is a single image view that starts hidden. showNext makes it visible once
        // there is a banner to show.
        imageView = new LoadableImageView(inflater.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setVisibility(View.GONE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBannerClick();
            }
        });
        // Outside a GuideActivity the view gets no bitmap handler from the activity.
        if (getActivity() instanceof GuideActivity) {
            imageView.setBitmapHandler(((GuideActivity) getActivity()).getBitmapHandler());
        }
        return imageView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping first removes any pending rotation. Clearing imageView makes a later showNext
        // return without touching a view, for example when a reload finishes after the view is
        // gone.
        stop();
        imageView = null;
    }

    /** Loads the banners and starts rotating them. */
    void start() {
        // Set before reload, so that when the loaded list arrives showNext schedules rotation.
        running = true;
        reload();
    }

    void stop() {
        running = false;
        // Removing the pending callback ends the rotation, and the current banner stays on screen.
        handler.removeCallbacks(rotate);
    }

    /** The event's content changed (called off the main thread): the banners are read again. */
    @Override
    public void receiveContentChanged() {
        // The database read happens on the caller's thread. Only setBanners is posted to the main
        // thread.
        final List<Banner> loaded = loadBanners();
        handler.post(new Runnable() {
            @Override
            public void run() {
                setBanners(loaded);
            }
        });
    }

    private void reload() {
        new AsyncTask<Void, Void, List<Banner>>() {
            @Override
            protected List<Banner> doInBackground(Void... params) {
                return loadBanners();
            }

            @Override
            protected void onPostExecute(List<Banner> loaded) {
                setBanners(loaded);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setBanners(List<Banner> loaded) {
        banners = loaded;
        current = -1;
        // Removing any pending rotation before showNext keeps a single rotation chain, even when
        // start is called again while one is already scheduled.
        handler.removeCallbacks(rotate);
        showNext();
    }

    private void showNext() {
        if (imageView == null) {
            return;
        }
        if (banners.isEmpty()) {
            imageView.setVisibility(View.GONE);
            return;
        }
        // Wraps round the list: with 3 banners, current goes -1, 0, 1, 2, 0.
        current = (current + 1) % banners.size();
        imageView.setVisibility(View.VISIBLE);
        imageView.setLoadable(new ListLoadable(banners.get(current).imageUrl));
        // A single banner stays put, and rotation also needs running. Each run of rotate schedules
        // the next one, so the chain goes on until stop or setBanners removes it.
        if (running && banners.size() > 1) {
            handler.postDelayed(rotate, ROTATION_MILLIS);
        }
    }

    private void onBannerClick() {
        // current stays -1 when the list is empty, so a tap then does nothing.
        if (current < 0 || current >= banners.size() || getActivity() == null) {
            return;
        }
        String url = banners.get(current).url;
        // The tap is recorded as a player action even when the banner has no url to open.
        if (getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.TAP_BANNER);
        }
        if (!TextUtils.isEmpty(url)) {
            Navigator.getInstance().openUrl(url, getActivity());
        }
    }

    /** The event's banners in their order; none when the event has no banners table. */
    static List<Banner> loadBanners() {
        List<Banner> loaded = new ArrayList<Banner>();
        // An event without a banners table yields an empty list, which hides the strip.
        if (!StorageManager.getInstance().getDatabaseQueryHelper().isTableExists("banners", DBContext.DBContextType.EVENT)) {
            return loaded;
        }
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(DBContext.DBContextType.EVENT,
                "banners", new String[]{"asset_url", "url"}, null, null, null, null, "sort_order ASC");
        if (cursor == null) {
            return loaded;
        }
        try {
            while (cursor.moveToNext()) {
                // Rows with an empty asset_url are skipped, so they neither show nor count in the
                // rotation. An empty url column still shows the banner, but a tap on it opens
                // nothing.
                if (!TextUtils.isEmpty(cursor.getString(0))) {
                    loaded.add(new Banner(cursor.getString(0), cursor.getString(1)));
                }
            }
        } finally {
            cursor.close();
        }
        return loaded;
    }
}
