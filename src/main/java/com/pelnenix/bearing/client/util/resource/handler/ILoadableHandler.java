package com.pelnenix.bearing.client.util.resource.handler;

import android.widget.ImageView;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Loads loadables into image views.
 */
public interface ILoadableHandler {

    /** Shows the loadable in the view (at once or when it has loaded); null shows the default image. */
    void load(ILoadable loadable, ImageView imageView);
}
