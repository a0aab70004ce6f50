package com.pelnenix.bearing.client.global.controller.list.binder;

import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONObject;

/**
 * Loads the image whose URL is the row's value under urlKey. A row without a URL hides the image.
 */
public class RemoteImageBinder extends ImageBinder {

    private final ILoadableHandler handler;
    private final String urlKey;

    /**
     * @param handler the loader for the images; null keeps the view's own
     */
    public RemoteImageBinder(int viewId, ILoadableHandler handler, String urlKey) {
        super(viewId);
        this.handler = handler;
        this.urlKey = urlKey;
    }

    @Override
    public void bind(LoadableImageView imageView, JSONObject json) {
        String url = json.optString(urlKey);
        if (TextUtils.isEmpty(url) || "null".equals(url)) {
            imageView.setVisibility(View.GONE);
            return;
        }
        if (handler != null) {
            imageView.setBitmapHandler(handler);
        }
        imageView.setLoadable(new ListLoadable(url));
        imageView.setVisibility(View.VISIBLE);
    }
}
