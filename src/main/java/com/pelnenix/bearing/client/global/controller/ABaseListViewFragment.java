package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the list screens: a ListFragment whose layout (with an android:id/list ListView and an
 * optional android:id/empty view) is named by {@link #specifyContentViewId()}.
 */
public abstract class ABaseListViewFragment extends ListFragment {

    protected abstract int specifyContentViewId();

    /**
     * Creates the list's adapter from the screen's parameters.
     */
    protected abstract void setupDataSource(Bundle intentExtras);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(specifyContentViewId(), container, false);
    }

    /**
     * Works with layouts that have no progress view too: the list is then only shown or hidden.
     */
    @Override
    public void setListShown(boolean shown) {
        View progress = getView() == null ? null : getView().findViewById(android.R.id.progress);
        if (progress == null) {
            getListView().setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        } else {
            progress.setVisibility(shown ? View.GONE : View.VISIBLE);
            getListView().setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }
}
