package com.pelnenix.bearing.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.controller.AViewController;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen with a toolbar as its action bar. The content layout is the one named by
 * {@link #specifyContentViewId()}; its Toolbar is used, or one is added above the content when it
 * has none. The toolbar follows the theme of the screen's database context. Expanding or
 * collapsing a search view in the toolbar is reported to the registered delegates.
 */
public abstract class BaseToolbarActivity extends AViewController {

    /**
     * Told when a search view of the action bar expands or collapses.
     */
    public interface ExpandSearchDelegate {
        void onExpandSearchView(MenuItem item);

        void onCollapseSearchView(MenuItem item);
    }

    private final List<ExpandSearchDelegate> expandSearchDelegates = new ArrayList<>();
    private Toolbar toolbar;

    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTheme();
        }
    };

    /**
     * The layout of this screen, or -1 for none.
     */
    protected abstract int specifyContentViewId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = specifyContentViewId();
        if (layout != -1) {
            setContentView(layout);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        View content = getLayoutInflater().inflate(layoutResID, null);
        toolbar = findView(content, Toolbar.class);
        if (toolbar == null) {
            LinearLayout wrapper = new LinearLayout(this);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            toolbar = new Toolbar(this);
            wrapper.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            wrapper.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            content = wrapper;
        }
        super.setContentView(content);
        setSupportActionBar(toolbar);
        updateTheme();
    }

    /**
     * The first view of the given type in the tree, or null.
     */
    static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .registerReceiver(themeReceiver, new IntentFilter("com.pelnenix.themeUpdated"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(themeReceiver);
    }

    /**
     * Applies the action bar colours of the screen's theme to the toolbar.
     */
    protected void updateTheme() {
        if (toolbar != null) {
            toolbar.setBackgroundColor(getActionBarBackgroundColor());
            toolbar.setTitleTextColor(getActionBarTitleColor());
        }
    }

    /**
     * Replaces the fragment in the container with the given one, under the given tag.
     */
    protected void exchangeFragmentByTag(Fragment fragment, String tag, int containerId) {
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag).commitAllowingStateLoss();
    }

    protected void showUpButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void hideUpButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    public void addExpandSearchDelegate(ExpandSearchDelegate delegate) {
        if (!expandSearchDelegates.contains(delegate)) {
            expandSearchDelegates.add(delegate);
        }
    }

    public void removeExpandSearchDelegate(ExpandSearchDelegate delegate) {
        expandSearchDelegates.remove(delegate);
    }

    /**
     * After the activity and its fragments have built the menu, each search item reports its
     * expanding and collapsing to the delegates.
     */
    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        boolean show = super.onCreatePanelMenu(featureId, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (MenuItemCompat.getActionView(item) instanceof SearchView) {
                MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        setSearchViewExpanded(true);
                        for (ExpandSearchDelegate delegate : new ArrayList<>(expandSearchDelegates)) {
                            delegate.onExpandSearchView(menuItem);
                        }
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        setSearchViewExpanded(false);
                        for (ExpandSearchDelegate delegate : new ArrayList<>(expandSearchDelegates)) {
                            delegate.onCollapseSearchView(menuItem);
                        }
                        return true;
                    }
                });
                if (MenuItemCompat.isActionViewExpanded(item)) {
                    setSearchViewExpanded(true);
                }
            }
        }
        return show;
    }
}
