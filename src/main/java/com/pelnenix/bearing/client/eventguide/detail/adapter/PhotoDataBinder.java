/*
 * Binds the single photos row of a detail screen, switching between a loading spinner, a thumbnail
 * grid and an empty state with a camera button. The owner supplies data through setPhotos and
 * setLoading, and each of these asks the adapter to rebind. bindViewHolder then picks which state
 * to show. Filling the grid waits, through a post, until the GridLayout has a width.
 * setupPhotoThumbs then fits the thumbnail count to that width, gives the same photo list to the
 * full-screen loader used by thumbnail clicks, and adds a tile that opens the whole gallery when
 * not every photo fits.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ProgressBar;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageLoader;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryMode;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.GlideImageLoader;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.view.PendingImageLayout;

import java.util.ArrayList;
import java.util.List;

public class PhotoDataBinder extends RecyclerViewDataBinder<PhotoDataBinder.ViewHolder>{

    /**
     * Created on first use by getOnPhotoClickListener and shared by every thumbnail; the clicked
     * photo is read from the view's tag.
     */
    private View.OnClickListener onPhotoClickListener;
    private DetailPhotosModel photos;
    private FullScreenImageLoader fullScreenImageLoader;
    private String entityTableName;
    private String entityOid;
    /**
     * Thumbnail width in pixels from the thumbnail_size dimension; the grid width is divided by it
     * to get the column count.
     */
    private int thumbSize;
    /**
     * When true, bindViewHolder shows the spinner whatever the photo data holds.
     */
    private boolean isLoading;

    public PhotoDataBinder(RecyclerViewDataBindAdapter dataBindAdapter,
                           DetailPhotosModel photos,
                           String entityTableName,
                           String entityOid,
                           Context context) {
        super(dataBindAdapter);
        this.photos = photos;
        // Built once per binder for this entity's table and oid; setupPhotoThumbs replaces its
        // assets each time the grid is filled.
        this.fullScreenImageLoader = new FullScreenImageLoader(context, entityTableName, entityOid);
        this.entityTableName = entityTableName;
        this.entityOid = entityOid;
        thumbSize = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View mainLayout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_session_detail_row_photos, parent, false);
        return new ViewHolder(mainLayout);
    }

    /**
     * Loading takes precedence over data. Photos show only when there is at least one and the
     * network is reachable, so an offline device with photos still gets the empty state. The
     * position is ignored because this binder has a single row.
     */
    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        if (isLoading) {
            showSpinner(holder);
        } else if (photos.getAllPhotosCount() > 0 && NetworkAvailabilityCheck.isNetworkAvailable()) {
            showPhotoContent(holder);
            populatePhotos(holder.gridLayout, photos.getAllSortedPhotos());
        } else {
            showEmptyState(holder);
        }
    }

    private void showSpinner(ViewHolder holder) {
        holder.emptyStateContainer.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.progressBar.setIndeterminate(true);
        holder.gridLayout.setVisibility(View.GONE);
    }

    private void showEmptyState(ViewHolder holder) {
        holder.emptyStateContainer.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.GONE);
        holder.gridLayout.setVisibility(View.GONE);
        // The callback is read from the current model at click time, so a model set later through
        // setPhotos is used, and the click does nothing when the model has no callback.
        holder.cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SessionDetailMainCallback sessionDetailMainCallback = photos.getSessionDetailMainCallback();
                if(null != sessionDetailMainCallback)
                        sessionDetailMainCallback.bottomButtonClicked(4);
            }
        });
    }

    private void showPhotoContent(ViewHolder holder) {
        holder.emptyStateContainer.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.gridLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The photos section takes exactly one adapter row in every state.
     */
    @Override
    public int getItemCount() {
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View emptyStateContainer;
        ProgressBar progressBar;
        GridLayout gridLayout;
        View cameraButton;

        public ViewHolder(View view) {
            super(view);
            emptyStateContainer = view.findViewById(R.id.photo_section_empty_state_container);
            progressBar = (ProgressBar) view.findViewById(R.id.photo_section_progress_bar);
            gridLayout = (GridLayout) view.findViewById(R.id.photos_grid_layout);
            cameraButton = view.findViewById(R.id.view_session_detail_capture_photo);
        }
    }

    /**
     * Controls whether we're in a loading state or not. When this is true the ViewHolder shows an
     * indeterminate progress bar.
     *
     * @param isLoading    whether we are in a loading state or not
     */
    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
        notifyBinderDataSetChanged();
    }

    /**
     * Both parameters are final because the posted Runnable captures them; the list is the model's
     * sorted photo list at bind time.
     */
    private void populatePhotos(final GridLayout gridLayout, final List<Asset> photos) {
        // Delay the setup until the grid layout has been laid out and has a width
        gridLayout.post(new Runnable() {
            @Override
            public void run() {
                setupPhotoThumbs(gridLayout, gridLayout.getWidth(), photos);
            }
        });
    }

    private void setupPhotoThumbs(GridLayout gridLayout, int containerWidth, List<Asset> photos) {
        LayoutInflater inflater = LayoutInflater.from(gridLayout.getContext());
        // The full-screen loader receives the whole list, so it also holds the photos that get no
        // thumbnail here.
        fullScreenImageLoader.clearAllAssets();
        fullScreenImageLoader.addAllAssets(photos);

        // Clearing first keeps a rebind from adding a second set of thumbnails to a grid that
        // already has children.
        gridLayout.removeAllViews();

        // Example: a 600px grid with 100px thumbnails gives 6 columns; a thumbSize of zero or less
        // falls back to one column.
        int maxColumn = thumbSize > 0? containerWidth / thumbSize : 1;

        // We need to account for the case where we will show "all"
        boolean showMoreVisible = photos.size() > maxColumn;

        // Show number of thumbs based on maxColumn if there are more photos than we can show otherwise show all photos
        int numThumbsToLoad = (showMoreVisible? (maxColumn - 1) : photos.size());

        // With 10 photos and 6 columns, 5 thumbnails are added and the show-all tile takes the
        // sixth cell; with 4 photos, all 4 are added and no tile appears.
        for (Asset photo : photos) {
            if (numThumbsToLoad == 0) break;
            PendingImageLayout photoThumb = (PendingImageLayout) inflater.inflate(R.layout.photo_thumb_in_detail, gridLayout, false);

            // When the asset has no thumbnail URL of its own, one is derived from the full asset
            // URL.
            String thumbnailUrl = TextUtils.isEmpty(photo.getThumbnailUrl()) ?
                    BucketUtil.parseThumbBucketFlag(photo.getAssetUrl()) : photo.getThumbnailUrl();

            // A photo with no usable URL is skipped without lowering the counter, so the next
            // photo takes its slot.
            if(TextUtils.isEmpty(thumbnailUrl)){continue;}

            GlideImageLoader.loadImage(photoThumb.getImageView(), thumbnailUrl,
                    com.pelnenix.bearing.R.drawable.icon_photo_error);

            // The tag carries the Asset so that the shared click listener can open it full screen.
            photoThumb.setTag(photo);
            photoThumb.setOnClickListener(getOnPhotoClickListener());

            gridLayout.addView(photoThumb);

            --numThumbsToLoad;
        }

        // Lastly add the "more photos" view if applicable
        if (showMoreVisible) {
            View showMoreView = inflater.inflate(R.layout.show_all_button_in_photo_thumb, gridLayout, false);

            showMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a navigator URL for the gallery in grid mode, scoped to this entity's
                    // table name and oid.
                    CompassUriBuilder uriBuilder = new CompassUriBuilder("nx://gallery");
                    uriBuilder.appendQueryParameter("galleryMode", String.valueOf(GalleryMode.GRID));
                    uriBuilder.appendQueryParameter("tableName", entityTableName);
                    uriBuilder.appendQueryParameter("oid", entityOid);

                    Bundle extras = new Bundle();
                    // Copied into an ArrayList because Bundle.putParcelableArrayList takes that
                    // type; the copy holds every photo, not only those shown as thumbnails.
                    ArrayList<Asset> allPhotos = new ArrayList<>();
                    allPhotos.addAll(photos);

                    extras.putParcelableArrayList("allPhotos", allPhotos);
                    Navigator.getInstance().openUrl(uriBuilder.toString(), v.getContext(), -1, extras);
                }
            });

            gridLayout.addView(showMoreView);
        }
    }

    /**
     * Replaces the model and triggers a rebind; the thumbnails themselves are rebuilt after the
     * next layout pass through populatePhotos.
     */
    public void setPhotos(DetailPhotosModel photos) {
        this.photos = photos;
        notifyBinderDataSetChanged();
    }

    /**
     * Builds one listener lazily and reuses it across rebinds, so thumbnails do not each allocate
     * their own; clicks on views whose tag is not an Asset are ignored.
     */
    private View.OnClickListener getOnPhotoClickListener() {
        if(null == onPhotoClickListener) {
            onPhotoClickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    if(view.getTag() instanceof Asset) {
                        fullScreenImageLoader.show((Asset)view.getTag());
                    }
                }
            };
        }

        return onPhotoClickListener;
    }
}
