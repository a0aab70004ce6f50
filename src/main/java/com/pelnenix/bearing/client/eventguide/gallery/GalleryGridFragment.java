/*
 * Shows an event's detail images as thumbnail grids: organizer images in one grid, and
 * user-submitted images in a second grid that is hidden when there are none. Images are split by
 * asset type when the fragment is created. When the view is created, a FullScreenImageLoader is
 * built, and every thumbnail added to a grid also registers its asset with it, so tapping any
 * thumbnail opens the full-screen gallery over all of them. Each grid's column count is derived
 * from the screen width after its thumbnails are added.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

import java.util.ArrayList;
import java.util.List;

public class GalleryGridFragment extends BaseGalleryFragment {

    private static final String TAG = GalleryGridFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;

    private final ArrayList<Asset> userImages = new ArrayList<>();
    private final ArrayList<Asset> organizerImages = new ArrayList<>();

    private FullScreenImageLoader loader;
    /**
     * Created lazily by getBitmapHandler and then reused for every thumbnail.
     */
    private BitmapHandlerFactory bitmapHandlerFactory;

    public ILoadableHandler getBitmapHandler() {
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        }

        return bitmapHandlerFactory.getBitmapHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the view exists, so both lists are filled by the time onViewCreated builds
        // the grids.
        splitUserImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_gallery_full, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must exist before initializeGrid, which adds each asset to it; organizer images are
        // added first, so they lead the allPhotos list.
        loader = new FullScreenImageLoader(getActivity(), getTableName(), getOid());
        ViewGroup gallery = (ViewGroup) view.findViewById(R.id.cc_event_guide_detail_photos);
        initializeGrid((GridLayout) gallery, organizerImages);

        // With no user images, the user header and grid are removed from the layout instead of
        // being shown empty.
        if (userImages.isEmpty()) {
            getView().findViewById(R.id.cc_event_guide_detail_photos_section_header_event).setVisibility(View.GONE);
            getView().findViewById(R.id.cc_event_guide_detail_photos_user).setVisibility(View.GONE);
        } else {
            ViewGroup userGallery = (ViewGroup) view.findViewById(R.id.cc_event_guide_detail_photos_user);
            initializeGrid((GridLayout) userGallery, userImages);
        }
    }

    private void splitUserImages() {
        List<Asset> images = getDetailImages();
        for (Asset asset : images) {
            // Only the exact type "IMAGE_USER" counts as a user image; any other or null type goes
            // to the organizer list.
            if ("IMAGE_USER".equals(asset.getAssetType())) {
                userImages.add(asset);
            } else {
                organizerImages.add(asset);
            }
        }
    }

    private void sizeThumbnailsToScreenWidth(GridLayout gallery) {
        if (gallery != null) {
            DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            // The compound assignment below truncates back to int, e.g. a 1920 px width becomes
            // 1152.
            if (ApplicationDelegate.isTablet()) {
                // Limit the width on tablet to 60% of screen
                width *= 0.6f;
            }

            Resources res = getActivity().getResources();
            int thumbSize = res.getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);
            thumbSize += res.getDimensionPixelSize(R.dimen.padding_standard) * 2;

            // Each column needs the thumbnail plus padding on both sides; e.g. 1080 px wide with
            // 144 px thumbs and 24 px padding gives 1080 / 192 = 5 columns, the remainder dropped
            // by integer division.
            int columns = width / thumbSize;
            if (DEBUG) CCLogger.log(TAG, String.format("sizeThumbnailsToScreenWidth: found %s rows", columns));
            gallery.setColumnCount(columns);
        }
    }
    private void initializeGrid(GridLayout grid, ArrayList<Asset> images) {
        int thumbSize = getResources().getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);
        ILoadable thumbLoadable;

        for (final Asset asset : images) {
            thumbLoadable = asset.getThumbnailLoadable(thumbSize, thumbSize);

            // Inflated with attachToRoot false, so the view comes back unattached and can be added
            // with addView below.
            final LoadableImageView thumbView = (LoadableImageView)LayoutInflater.from(getActivity()).inflate(R.layout.view_gallery_thumb, grid, false);
            thumbView.setBitmapHandler(getBitmapHandler());
            thumbView.setLoadable(thumbLoadable);
            // The asset rides on the view's tag, and the click handler reads it back from the
            // clicked view.
            thumbView.setTag(asset);

            grid.addView(thumbView);

            loader.addAsset(asset);
            thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Asset asset = (Asset) view.getTag();
                    loader.show(asset);
                }
            });
        }

        sizeThumbnailsToScreenWidth(grid);
    }
}
