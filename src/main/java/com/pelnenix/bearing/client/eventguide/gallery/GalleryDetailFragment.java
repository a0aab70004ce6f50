/*
 * Shows the photos from getDetailImages as a swipeable black full-screen pager, with a caption
 * pinned over the bottom edge. onCreateView builds the pager and caption and stores them in
 * fields, and onViewCreated then relies on those fields, so the view must exist before it runs.
 * The first page is the position saved before recreation, else the index of "currentPhoto" in the
 * list, else 0. Each page change and the first page go through showPosition, which updates the
 * activity title and the caption, while the adapter creates one image view per page and loads it
 * through Glide.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.GlideImageLoader;
import com.pelnenix.bearing.client.util.resource.BucketUtil;

import java.util.List;

/**
 * Full-screen slideshow of the gallery photos, opened at "currentPhoto"; the title shows the
 * position ("2 / 7") and the caption is shown under the photo.
 */
public class GalleryDetailFragment extends BaseGalleryFragment {

    private ViewPager pager;
    private TextView caption;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.BLACK);
        pager = new ViewPager(inflater.getContext());
        // The id lets the framework save and restore the pager's own view state when the
        // fragment's view is recreated.
        pager.setId(com.pelnenix.appGOz5rjFBqK.R.id.pager);
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        caption = new TextView(inflater.getContext());
        caption.setTextColor(Color.WHITE);
        caption.setPadding(24, 24, 24, 24);
        // The caption is added after the pager so it draws on top of the photo, and it is held at
        // the bottom by Gravity.BOTTOM.
        root.addView(caption, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final List<Asset> photos = getDetailImages();
        pager.setAdapter(new PhotoPagerAdapter(photos));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(photos, position);
            }
        });
        // On recreation the page saved by onSaveInstanceState wins over "currentPhoto", so after
        // rotating on photo 5 the user stays on photo 5.
        int start = savedInstanceState != null ? savedInstanceState.getInt("position") : indexOfCurrentPhoto(photos);
        pager.setCurrentItem(start, false);
        showPosition(photos, start);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pager is null when no view was ever created, and then no position is stored.
        if (pager != null) {
            outState.putInt("position", pager.getCurrentItem());
        }
    }

    private int indexOfCurrentPhoto(List<Asset> photos) {
        // The current photo matches a list entry by equal oid, or else by equal asset URL. The
        // first match wins, and 0 is used when nothing matches or no current photo was passed.
        Asset current = getPhotoArguments() != null ? (Asset) getPhotoArguments().getParcelable("currentPhoto") : null;
        if (current != null) {
            for (int i = 0; i < photos.size(); i++) {
                Asset photo = photos.get(i);
                if ((current.getOid() != null && current.getOid().equals(photo.getOid()))
                        || (current.getAssetUrl() != null && current.getAssetUrl().equals(photo.getAssetUrl()))) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void showPosition(List<Asset> photos, int position) {
        // Guards against an empty list, where start is 0 but no photo exists. With 7 photos,
        // position 1 shows "2 / 7".
        if (position >= 0 && position < photos.size()) {
            if (getActivity() != null) {
                getActivity().setTitle((position + 1) + " / " + photos.size());
            }
            String text = photos.get(position).getCaption();
            caption.setText(text);
            // An empty caption is hidden so its 24-pixel padding does not leave a blank strip over
            // the photo.
            caption.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Each page's key object is its own ImageView, which instantiateItem adds to the container and
     * destroyItem removes. That is why isViewFromObject compares by identity.
     */
    private static class PhotoPagerAdapter extends PagerAdapter {
        private final List<Asset> photos;

        PhotoPagerAdapter(List<Asset> photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The asset URL goes through BucketUtil.parseBucketFlag before loading, and the error
            // drawable is shown if the image cannot be loaded.
            GlideImageLoader.loadImage(image, BucketUtil.parseBucketFlag(photos.get(position).getAssetUrl()),
                    com.pelnenix.bearing.R.drawable.icon_photo_error);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
