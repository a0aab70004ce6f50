package com.pelnenix.bearing.client.global.controller;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.util.analytics.TrackedParameterMap;

/**
 * A list screen of the event guide. Its parameters are its arguments plus its saved state; once
 * the view exists the data source is set up from them and the scroll position is restored. It is
 * also the delegate of its adapters, doing nothing on model events unless a subclass does.
 */
public abstract class ListViewFragment extends ABaseListViewFragment implements IModelDelegate {

    /**
     * The first visible row and its top offset.
     */
    public static class ListPosition {
        private final int scrollPosition;
        private final int top;

        public ListPosition(int scrollPosition, int top) {
            this.scrollPosition = scrollPosition;
            this.top = top;
        }

        public int getScrollPosition() {
            return scrollPosition;
        }

        public int getTop() {
            return top;
        }
    }

    private Bundle parameters;
    private TrackedParameterMap metricsStringValues;
    protected ListPosition listPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parameters = new Bundle();
        parameters.setClassLoader(getClass().getClassLoader());
        if (getArguments() != null) {
            parameters.putAll(getArguments());
        }
        if (savedInstanceState != null) {
            parameters.putAll(savedInstanceState);
            int[] position = savedInstanceState.getIntArray("list_position");
            if (position != null) {
                listPosition = new ListPosition(position[0], position[1]);
            }
        }
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupDataSourceWithParameters();
        if (listPosition != null) {
            restoreListPosition();
        }
    }

    /**
     * Sets up the data source from the parameters; screens that do it themselves override this.
     */
    public void setupDataSourceWithParameters() {
        setupDataSource(getParameters());
    }

    public Bundle getParameters() {
        return parameters;
    }

    protected void restoreListPosition() {
        if (listPosition != null) {
            getListView().setSelectionFromTop(listPosition.getScrollPosition(), listPosition.getTop());
        }
    }

    private void saveListPosition() {
        if (getView() != null) {
            ListView list = getListView();
            View first = list.getChildAt(0);
            listPosition = new ListPosition(list.getFirstVisiblePosition(), first == null ? 0 : first.getTop());
        }
    }

    @Override
    public void onDestroyView() {
        saveListPosition();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveListPosition();
        if (listPosition != null) {
            outState.putIntArray("list_position", new int[]{listPosition.getScrollPosition(), listPosition.getTop()});
        }
    }

    public void setTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * The values logged with this screen's page views.
     */
    public TrackedParameterMap getMetricsStringValues() {
        if (metricsStringValues == null) {
            metricsStringValues = new TrackedParameterMap();
        }
        return metricsStringValues;
    }

    /**
     * Shows the message in the text view with the given id (usually the empty view).
     */
    public void setNoDataMessage(int viewId, String message) {
        View view = getView() == null ? null : getView().findViewById(viewId);
        if (view instanceof TextView) {
            ((TextView) view).setText(message);
        }
    }

    /**
     * For a signed-out user, shows the message in the view with the given id; tapping it leads
     * to the login page and then back to the url. Returns whether the user is signed in.
     */
    public boolean checkIfAuthenticated(final String url, int viewId, String message) {
        if (AuthenticationHelper.isAuthenticated()) {
            return true;
        }
        setNoDataMessage(viewId, message);
        View view = getView() == null ? null : getView().findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    AccessHandler accessHandler = (AccessHandler) activity.getSupportFragmentManager().findFragmentByTag("access_handler");
                    if (accessHandler != null) {
                        accessHandler.redirectToLoginPage(true, null, url, getArguments());
                    } else {
                        AuthenticationHelper.redirectToLoginPage(activity);
                    }
                }
            });
        }
        return false;
    }

    protected void navigateToUrl(String url, Activity context) {
        Navigator.getInstance().navigateToUrl(url, context);
    }

    @Override
    public IModel getModel() {
        ListAdapter adapter = getListAdapter();
        return adapter instanceof IModelDelegate ? ((IModelDelegate) adapter).getModel() : null;
    }

    @Override
    public void modelDidStartLoad(IModel model) {
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String error) {
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
    }

    @Override
    public void modelDidChange(IModel model) {
    }
}
