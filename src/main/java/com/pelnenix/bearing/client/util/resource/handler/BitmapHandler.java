package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.util.CCLogger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads loadables into image views through Glide: a resource is set at once; an asset whose
 * local copy exists loads from the file, otherwise from its URL (bucket flag resolved). The
 * default loadable (if any) shows while loading and when loading fails. Tintable loadables get
 * their theme tint. close() cancels the loads this handler started.
 */
public class BitmapHandler implements ILoadableHandler, Closeable {
    private static final String TAG = BitmapHandler.class.getSimpleName();

    protected final Context context;
    private final ILoadable defaultLoadable;
    private final Map<ImageView, Boolean> views = Collections.synchronizedMap(new WeakHashMap<ImageView, Boolean>());

    static {
        // Glide keeps its request in the view's tag unless given a tag key; the app's adapters put
        // row positions in the tags of the image views they load into (e.g. the compass photos).
        try {
            ViewTarget.setTagId(com.pelnenix.appGOz5rjFBqK.R.id.glide_request);
        } catch (IllegalArgumentException e) {
            CCLogger.warn(TAG, "static", "Glide tag key already set or in use: " + e.getMessage());
        }
    }

    public BitmapHandler(Context context, ILoadable defaultLoadable) {
        this.context = context;
        this.defaultLoadable = defaultLoadable;
    }

    @Override
    public void load(ILoadable loadable, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        ILoadable placeholder = defaultLoadable;
        ILoadable target = loadable;
        int width = 0;
        int height = 0;
        if (loadable instanceof SizedLoadable) {
            SizedLoadable sized = (SizedLoadable) loadable;
            if (sized.getPlaceholder() != null) {
                placeholder = sized.getPlaceholder();
            }
            target = sized.getLoadable();
            width = sized.getPreferredMaxWidth();
            height = sized.getPreferredMaxHeight();
        }
        applyTint(imageView, loadable);

        if (target == null) {
            showPlaceholder(imageView, placeholder);
            return;
        }
        if (target.getResourceId() != 0) {
            Glide.clear(imageView);
            imageView.setImageResource(target.getResourceId());
            return;
        }

        Object model = null;
        if (target.exists()) {
            model = new File(target.getAbsolutePath());
        } else if (!TextUtils.isEmpty(target.getAssetUrl())) {
            model = BucketUtil.parseBucketFlag(target.getAssetUrl());
        }
        if (model == null) {
            showPlaceholder(imageView, placeholder);
            return;
        }

        prepareView(imageView, placeholder);
        try {
            DrawableRequestBuilder<Object> request = Glide.with(imageView.getContext()).load(model);
            if (placeholder != null && placeholder.getResourceId() != 0) {
                request = request.placeholder(placeholder.getResourceId()).error(placeholder.getResourceId());
            }
            if (width > 0 && height > 0) {
                request = request.override(width, height).fitCenter();
            }
            request = animate() ? request.crossFade() : request.dontAnimate();
            request.into(imageView);
            views.put(imageView, Boolean.TRUE);
        } catch (IllegalArgumentException e) {
            // Glide refuses loads for a destroyed activity.
            CCLogger.warn(TAG, "load", "cannot load " + target + ": " + e.getMessage());
        }
    }

    /**
     * Deletes the local copy of the loadable (for an asset that changed on the hub, e.g. a new
     * avatar), so the next load fetches it again. Returns true when a copy was deleted.
     */
    public boolean invalidate(ILoadable loadable) {
        ILoadable target = loadable instanceof SizedLoadable ? ((SizedLoadable) loadable).getLoadable() : loadable;
        return target instanceof ListLoadable && ((ListLoadable) target).invalidate();
    }

    /** Cancels the loads started by this handler. */
    @Override
    public void close() throws IOException {
        List<ImageView> started;
        synchronized (views) {
            started = new ArrayList<>(views.keySet());
            views.clear();
        }
        for (ImageView view : started) {
            if (view != null) {
                Glide.clear(view);
            }
        }
    }

    /** Whether loaded images fade in. */
    protected boolean animate() {
        return true;
    }

    /** Called before an asynchronous load starts. */
    protected void prepareView(ImageView imageView, ILoadable placeholder) {
    }

    protected void showPlaceholder(ImageView imageView, ILoadable placeholder) {
        Glide.clear(imageView);
        if (placeholder != null && placeholder.getResourceId() != 0) {
            imageView.setImageResource(placeholder.getResourceId());
        } else {
            imageView.setImageDrawable(null);
        }
    }

    private static void applyTint(ImageView imageView, ILoadable loadable) {
        if (loadable != null && loadable.isTintable() && loadable.getThemedTintColor() != 0) {
            imageView.setColorFilter(loadable.getThemedTintColor(), PorterDuff.Mode.SRC_IN);
        } else {
            imageView.clearColorFilter();
        }
    }
}
