package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Handler for list rows, whose views are recycled: the row shows the default image at once (not
 * the previous row's image) and the loaded image appears without a fade.
 */
public class ListBitmapHandler extends BitmapHandler {

    public ListBitmapHandler(Context context, ILoadable defaultLoadable) {
        super(context, defaultLoadable);
    }

    @Override
    protected boolean animate() {
        return false;
    }

    @Override
    protected void prepareView(ImageView imageView, ILoadable placeholder) {
        if (placeholder != null && placeholder.getResourceId() != 0) {
            imageView.setImageResource(placeholder.getResourceId());
        } else {
            imageView.setImageDrawable(null);
        }
    }
}
