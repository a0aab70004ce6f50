package com.pelnenix.bearing.client.global.controller;

import android.content.res.Resources;
import android.support.v7.app.ActionBarActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;

/**
 * Base of the app's screens. It knows the database context the screen shows (the app or the
 * selected event), the action bar colours of that context, and whether a search view of the
 * action bar is expanded.
 */
@SuppressWarnings("deprecation")
public abstract class AViewController extends ActionBarActivity {

    private boolean searchViewExpanded;
    private ResourceProxy resourceProxy;

    /**
     * The database whose theme and texts this screen shows; the event's unless overridden.
     */
    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.EVENT;
    }

    /**
     * The resources of the given database context: for the event, the event theme's colours and
     * images replace the app's own.
     */
    public Resources getResources(DBContext.DBContextType type) {
        ResourceProxy proxy = resourceProxy;
        if (proxy == null || proxy.getContextType() != type) {
            proxy = new ResourceProxy(super.getResources(), type);
            resourceProxy = proxy;
        }
        return proxy;
    }

    public int getActionBarBackgroundColor() {
        return getResources(getDBContextType()).getColor(R.color.nav_bar);
    }

    public int getActionBarTitleColor() {
        return getResources(getDBContextType()).getColor(R.color.nav_bar_text);
    }

    public boolean isSearchViewExpanded() {
        return searchViewExpanded;
    }

    protected void setSearchViewExpanded(boolean searchViewExpanded) {
        this.searchViewExpanded = searchViewExpanded;
    }

    protected boolean isTablet() {
        return ApplicationDelegate.isTablet();
    }
}
