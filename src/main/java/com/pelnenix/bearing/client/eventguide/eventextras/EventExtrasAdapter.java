package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.global.controller.list.JSONListWithPendingViewAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of an {@link EventExtrasModel}: JSONObject rows show their title and icon (the app icon
 * "res_id"), String entries are section headers. A header row has the view type
 * getViewTypeCount(), so a SectionedListDataSourceAdapter around this adapter draws it.
 */
public class EventExtrasAdapter extends JSONListWithPendingViewAdapter {

    /**
     * @throws RuntimeException when keys and ids differ in length.
     */
    public EventExtrasAdapter(Context context, Model<JSONArray> model, int layoutResId,
                              String[] keys, int[] ids, ImageBinder binder) throws RuntimeException {
        super(context, model, layoutResId, keys, ids, binder);
        if (keys == null || ids == null || keys.length != ids.length) {
            throw new RuntimeException("each key needs one view id");
        }
    }

    protected boolean isHeader(int position) {
        return !isPending() && getItem(position) instanceof String;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? getViewTypeCount() : super.getItemViewType(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position) && super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isHeader(position)) {
            return super.getView(position, convertView, parent);
        }
        View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false);
        ((TextView) header.findViewById(R.id.list_header_title)).setText((String) getItem(position));
        return header;
    }

    /** The row's app icon ("res_id") as a tinted icon, otherwise what the image binder loads. */
    @Override
    protected void loadThumbnail(LoadableImageView thumbnail, JSONObject json) {
        int resId = json.optInt("res_id", 0);
        if (resId != 0) {
            ResLoadable loadable = new ResLoadable(resId);
            loadable.setIcon(true);
            thumbnail.setVisibility(View.VISIBLE);
            thumbnail.setLoadable(loadable);
        } else {
            super.loadThumbnail(thumbnail, json);
        }
    }
}
