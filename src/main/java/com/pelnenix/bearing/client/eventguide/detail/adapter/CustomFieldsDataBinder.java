/*
 * Shows a whole label-and-value map as a single RecyclerView row. The adapter first asks
 * newViewHolder for a vertical CustomFieldsLayout, then bindViewHolder passes that layout the map
 * this binder was built with.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.detail.view.CustomFieldsLayout;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;

import java.util.LinkedHashMap;

/**
 * One row holding the custom fields (label and value pairs) of a detail page.
 */
public class CustomFieldsDataBinder extends RecyclerViewDataBinder<CustomFieldsDataBinder.ViewHolder> {
    /**
     * Only a reference to the caller's map is stored, so any changes the caller makes to the map
     * appear at the next bind.
     */
    private final LinkedHashMap<String, String> fields;

    public CustomFieldsDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, LinkedHashMap<String, String> fields) {
        super(dataBindAdapter);
        this.fields = fields;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        CustomFieldsLayout layout = new CustomFieldsLayout(parent.getContext());
        layout.setOrientation(CustomFieldsLayout.VERTICAL);
        // The row spans the full width, and its height wraps the content, so it grows with the
        // number of fields.
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(layout);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // The position is not used: the binder reports a single item, so every bind shows the full
        // map.
        holder.layout.setCustomFields(fields);
    }

    @Override
    public int getItemCount() {
        // This is one row whatever the map's size, even for an empty map; the person page adds
        // this binder only when its map has entries.
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CustomFieldsLayout layout;

        ViewHolder(CustomFieldsLayout layout) {
            super(layout);
            this.layout = layout;
        }
    }
}
