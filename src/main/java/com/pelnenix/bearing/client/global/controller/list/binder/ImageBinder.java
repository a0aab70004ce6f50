package com.pelnenix.bearing.client.global.controller.list.binder;

import com.pelnenix.view.LoadableImageView;

import org.json.JSONObject;

/**
 * Fills the image view with the given id in a list row from that row's JSON.
 */
public abstract class ImageBinder {

    private final int viewId;

    protected ImageBinder(int viewId) {
        this.viewId = viewId;
    }

    public int getViewId() {
        return viewId;
    }

    public abstract void bind(LoadableImageView imageView, JSONObject json);
}
