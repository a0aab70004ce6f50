package com.pelnenix.bearing.client.global.controller;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.widget.BetterRecyclerView;

/**
 * A screen showing the rows of a list URI in a {@link BetterRecyclerView}. The layout named by
 * {@link #getContentId()} holds the recycler (a plain RecyclerView there is replaced by one), and
 * optionally an android:id/empty view and an android:id/progress view shown while loading. The
 * scroll position is kept in the saved state.
 */
public abstract class RecyclerFragment extends Fragment {

    private static final String LIST_POSITION_KEY = "recycler_list_position";

    private BetterRecyclerView recyclerView;
    private View progressView;

    protected abstract int getContentId();

    /**
     * The URI of the rows this screen lists.
     */
    protected abstract Uri getListUri();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getContentId(), container, false);
        recyclerView = findRecycler(root);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setEmptyView(root.findViewById(android.R.id.empty));
        progressView = root.findViewById(android.R.id.progress);
        return root;
    }

    private BetterRecyclerView findRecycler(View root) {
        RecyclerView found = findRecyclerView(root);
        if (found instanceof BetterRecyclerView) {
            return (BetterRecyclerView) found;
        }
        BetterRecyclerView better = new BetterRecyclerView(getActivity());
        if (found != null) {
            ViewGroup parent = (ViewGroup) found.getParent();
            int index = parent.indexOfChild(found);
            better.setId(found.getId());
            parent.removeViewAt(index);
            parent.addView(better, index, found.getLayoutParams());
        } else if (root instanceof ViewGroup) {
            ((ViewGroup) root).addView(better, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return better;
    }

    private static RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecyclerView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
        progressView = null;
    }

    /**
     * The recycler, or null while there is no view.
     */
    public BetterRecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Shows the progress view (and hides the empty view) while loading.
     */
    protected void setLoading(boolean loading) {
        if (progressView != null) {
            progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (recyclerView != null && recyclerView.getEmptyView() != null && loading) {
            recyclerView.getEmptyView().setVisibility(View.GONE);
        }
    }

    /**
     * The scroll state of the layout manager now, or null without a view.
     */
    protected Parcelable getSavedListPositionfromLayoutManager() {
        return recyclerView == null ? null : recyclerView.getLayoutManager().onSaveInstanceState();
    }

    /**
     * The scroll state saved in the bundle, or null.
     */
    protected Parcelable getListPositionFromBundle(Bundle savedInstanceState) {
        return savedInstanceState == null ? null : savedInstanceState.getParcelable(LIST_POSITION_KEY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Parcelable position = getSavedListPositionfromLayoutManager();
        if (position != null) {
            outState.putParcelable(LIST_POSITION_KEY, position);
        }
    }
}
