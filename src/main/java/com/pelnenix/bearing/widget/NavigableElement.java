package com.pelnenix.bearing.widget;

import com.pelnenix.bearing.client.model.INavigable;
import com.pelnenix.bearing.client.model.LaunchItem;

/**
 * What a navigable screen shows for one item, read when the element is made: its URL, and for a
 * launch item its display name and whether it is locked.
 */
public class NavigableElement {

    private final INavigable navigable;
    private final String url;
    private final String title;
    private final boolean locked;

    public NavigableElement(INavigable navigable) {
        this.navigable = navigable;
        this.url = navigable.getUrl();
        if (navigable instanceof LaunchItem) {
            LaunchItem launchItem = (LaunchItem) navigable;
            this.title = launchItem.getDisplayName();
            this.locked = launchItem.isLocked();
        } else {
            this.title = null;
            this.locked = false;
        }
    }

    /**
     * The item; views are tagged with it, so a click reaches GuideActivity.onClick.
     */
    public INavigable getNavigable() {
        return navigable;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public boolean isLocked() {
        return locked;
    }
}
