/*
 * A list adapter that adds one extra row after the data while more pages may come, shows a loading
 * view there, and asks the model for the next page when the last data row is drawn. Counts and
 * positions from the parent adapter cover data rows only, and every override here works around
 * that single trailing row. For example, with 20 data rows and more to load, getCount is 21, row
 * 19 triggers the page load and row 20 is the loading row.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.util.DebugConstants;

@Deprecated
public class PagedListAdapter extends SectionedListDataSourceAdapter {

    private static final boolean DEBUG = DebugConstants.DEBUG_LIST;
    private static final String TAG = PagedListAdapter.class.getSimpleName();

    public PagedListAdapter(Context context, ADataSourceAdapter dataAdapter, ISectionedModel model, final int headerResID, final int headerTitleId) {
        super(context, dataAdapter, model, headerResID, headerTitleId);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View view;
        // Only the trailing row gets type -1. Its loading view is inflated fresh each time because
        // ListView does not recycle views of that ignored type.
        if (getItemViewType(position) == -1 && (isLoading() || hasMore())) {
            view = getPendingView(parent);
        } else {
            // Check for an additional page
            checkAndLoadNextPage(position);
            view = super.getView(position, convertView, parent);
        }

        return view;
    }

    private void checkAndLoadNextPage(int position) {
        // Fires when the last data row is drawn. The cast below holds because hasMore is true only
        // for a PagedModel.
        if (hasMore() && position == super.getCount() - 1) {
            ((PagedListLoader.PagedModel) getModel()).broadcastPageLoad();
        }
    }

    private View getPendingView(ViewGroup parent) {
        View view = null;

        Context context = parent.getContext();
        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_loading, parent, false);
        }

        return view;
    }

    @Override
    public Object getItem(int position) {
        return position >= super.getCount() ? null : super.getItem(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because the trailing loading row is disabled by isEnabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < super.getCount() && super.isEnabled(position);
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // The extra row after the data shows the loading view
        if ((isLoading() || hasMore()) && position == super.getCount()) {
            type = -1;
        } else {
            type = super.getItemViewType(position);
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        // One more than the parent reports, to leave room for the loading row.
        int count = super.getViewTypeCount() + 1;

        return count;
    }

    private boolean hasMore() {
        boolean more = false;
        Model model = (Model) getModel();
        if (model instanceof PagedListLoader.PagedModel) {
            more = model.hasMore();
        }

        return more;
    }

    private boolean isLoading() {
        Model model = (Model) getModel();
        // A model not yet set counts as loading, as does one waiting to be reloaded.
        boolean loading = model == null || model.getState() == Model.ModelState.loading
                || model.getState() == Model.ModelState.needsReload;

        return loading;
    }

    @Override
     public int getCount() {
        int count;
        Model model = (Model) getModel();

        // A missing model also gets the extra row, so the list shows a loading row before any
        // model is attached.
        if (model == null || hasMore()) {
           count = super.getCount() + 1;
        } else {
            count = super.getCount();
        }

        return count;
    }

}
