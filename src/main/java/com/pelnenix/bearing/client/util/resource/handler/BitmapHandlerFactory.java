package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;

/**
 * Makes the bitmap handlers of one screen. Each kind is made once and reused; the default
 * loadable must be set before the first handler is made.
 */
public class BitmapHandlerFactory {

    private final Context context;
    private ILoadable defaultLoadable;
    private BitmapHandler bitmapHandler;
    private ListBitmapHandler listBitmapHandler;

    public BitmapHandlerFactory(Context context) {
        this.context = context;
    }

    /** The drawable shown while images load and when they fail. */
    public void setDefaultLoadable(int resourceId) {
        this.defaultLoadable = new ResLoadable(resourceId);
    }

    public BitmapHandler getBitmapHandler() {
        if (bitmapHandler == null) {
            bitmapHandler = new BitmapHandler(context, defaultLoadable);
        }
        return bitmapHandler;
    }

    public ListBitmapHandler getListBitmapHandler() {
        if (listBitmapHandler == null) {
            listBitmapHandler = new ListBitmapHandler(context, defaultLoadable);
        }
        return listBitmapHandler;
    }
}
