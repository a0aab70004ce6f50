/*
 * Starts Glide image loads into an ImageView or a bitmap target, each overload returning true when
 * it issued a request and false when the URL was empty. A true result only means a load was
 * started, not that an image arrived. The three overloads without a placeholder pass the URL
 * through BucketUtil.parseBucketFlag first, while the placeholder overload uses the URL unchanged
 * and shows the placeholder on error.
 */
package com.pelnenix.bearing.client.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/** Handles request image asset in the correct bucket */
public class GlideImageLoader {

    public static boolean loadImage(final ImageView imageView, String assetUrl) {
        boolean didLoadImage = false;

        // A null or empty URL starts no request, leaves the view's current image as it is and
        // returns false.
        if (!TextUtils.isEmpty(assetUrl)) {
            Glide.with(imageView.getContext())
                    .load(BucketUtil.parseBucketFlag(assetUrl))
                    .fitCenter()
                    .crossFade()
                    .into(imageView);

            didLoadImage = true;
        }

        return didLoadImage;
    }

    public static boolean loadImage(final ImageView imageView, ILoadable loadable) {
        // The loadable must not be null, since its URL is read before any check.
        return loadImage(imageView, loadable.getAssetUrl());
    }

    public static boolean loadImage(final SimpleTarget<Bitmap> target, ILoadable loadable) {
        boolean didLoadImage = false;

        if (!TextUtils.isEmpty(loadable.getAssetUrl())) {
            // With no view to take a context from, the application context is used, so the request
            // is not bound to any activity's lifecycle.
            Glide.with(ApplicationDelegate.getContext())
                    .load(BucketUtil.parseBucketFlag(loadable.getAssetUrl()))
                    .asBitmap()
                    .fitCenter()
                    .into(target);

            didLoadImage = true;
        }

        return didLoadImage;
    }

    public static boolean loadImage(final ImageView imageView, String photoUrl, int placeholderID) {
        if (!TextUtils.isEmpty(photoUrl)) {
            // Unlike the other overloads, the URL is not passed through parseBucketFlag, and the
            // placeholder appears only when the load fails.
            Glide.with(imageView.getContext())
                    .load(photoUrl)
                    .error(placeholderID)
                    .centerCrop()
                    .into(imageView);
            return true;
        }

        return false;
    }
}
