package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

/**
 * Registers a content observer with the content resolver of the wrapper's context and
 * unregisters it again.
 */
public class CCContentObserver {

    /** Supplies the observer and the context whose resolver it is registered with. */
    public interface ContentObserverWrapper {
        ContentObserver getContentObserver();

        Context getContext();
    }

    private final ContentObserverWrapper wrapper;
    private boolean registered;

    public CCContentObserver(ContentObserverWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void registerSelf(Uri uri, boolean notifyForDescendants) {
        unregisterSelf();
        wrapper.getContext().getContentResolver().registerContentObserver(uri, notifyForDescendants, wrapper.getContentObserver());
        registered = true;
    }

    public void unregisterSelf() {
        if (registered) {
            wrapper.getContext().getContentResolver().unregisterContentObserver(wrapper.getContentObserver());
            registered = false;
        }
    }
}
