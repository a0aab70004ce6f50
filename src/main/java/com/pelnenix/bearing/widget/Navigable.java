package com.pelnenix.bearing.widget;

import com.pelnenix.bearing.client.model.INavigable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The items of a navigable screen (for example the launch items of the event guide home) and
 * the display elements built from them, grouped by {@link NavigableElementFactory}. Setting a new
 * group map tells the listener, so a {@link NavigableAdapter} redraws.
 */
public class Navigable {

    private final List<INavigable> children;
    private volatile Map<String, List<NavigableElement>> itemsMap = Collections.emptyMap();
    private volatile Runnable itemsChangedListener;

    public Navigable(List<? extends INavigable> children) {
        this.children = new ArrayList<INavigable>(children);
    }

    public List<INavigable> getChildrenCopy() {
        return new ArrayList<>(children);
    }

    public Map<String, List<NavigableElement>> getItemsMap() {
        return itemsMap;
    }

    /**
     * May be called from any thread.
     */
    public void setItemsMap(Map<String, List<NavigableElement>> itemsMap) {
        this.itemsMap = itemsMap;
        Runnable listener = itemsChangedListener;
        if (listener != null) {
            listener.run();
        }
    }

    void setItemsChangedListener(Runnable listener) {
        this.itemsChangedListener = listener;
    }
}
