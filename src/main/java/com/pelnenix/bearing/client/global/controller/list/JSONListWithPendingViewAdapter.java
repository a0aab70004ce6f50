package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONObject;

/**
 * Shows JSONObject rows: the value of each key in "from" goes into the text view with the id at
 * the same index of "to", and the image binder fills the row's image. Until the model has loaded,
 * a single loading row is shown.
 */
public class JSONListWithPendingViewAdapter extends ADataSourceAdapter {

    private final int layoutResId;
    private final String[] from;
    private final int[] to;
    private final ImageBinder binder;

    public JSONListWithPendingViewAdapter(Context context, IModel model, int layoutResId, String[] from, int[] to,
                                          ImageBinder binder) {
        this.layoutResId = layoutResId;
        this.from = from;
        this.to = to;
        this.binder = binder;
        setContext(context);
        setModel(model);
    }

    /**
     * True while there is no model, or it has not finished (or failed) its load.
     */
    protected boolean isPending() {
        IModel model = getModel();
        if (model instanceof Model) {
            Model.ModelState state = ((Model<?>) model).getState();
            return state == Model.ModelState.needsReload || state == Model.ModelState.loading;
        }
        return model == null || !model.isLoaded();
    }

    @Override
    public int getCount() {
        return isPending() ? 1 : super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return isPending() ? null : super.getItem(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isPending() ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPending();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (isPending()) {
            return convertView != null ? convertView : inflater.inflate(R.layout.list_item_loading, parent, false);
        }
        View row = convertView != null ? convertView : inflater.inflate(layoutResId, parent, false);
        Object item = getItem(position);
        if (item instanceof JSONObject) {
            JSONObject json = (JSONObject) item;
            for (int i = 0; i < from.length && i < to.length; i++) {
                View view = row.findViewById(to[i]);
                if (view instanceof TextView) {
                    ((TextView) view).setText(json.optString(from[i]));
                }
            }
            if (binder != null) {
                View image = row.findViewById(binder.getViewId());
                if (image instanceof LoadableImageView) {
                    loadThumbnail((LoadableImageView) image, json);
                }
            }
        } else if (to.length > 0 && row.findViewById(to[0]) instanceof TextView) {
            ((TextView) row.findViewById(to[0])).setText(item == null ? "" : item.toString());
        }
        return row;
    }

    /**
     * Fills the row's image from the row's JSON through the image binder.
     */
    protected void loadThumbnail(LoadableImageView thumbnail, JSONObject json) {
        binder.bind(thumbnail, json);
    }
}
