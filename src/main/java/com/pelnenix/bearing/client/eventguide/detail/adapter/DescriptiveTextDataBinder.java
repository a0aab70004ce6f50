/*
 * Shows one expandable description block in a detail list. The ViewHolder sets a link-aware
 * movement method on the inner TextView once, when it is created. Each bind passes the
 * ExpandableText to the view and then runs NXLinkify over its text as a plain string, so links in
 * it become tappable.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.util.NXLinkify;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.view.ExpandableTextView;

/**
 * Handles the description text boilerplate for a session/person
 */
public class DescriptiveTextDataBinder extends RecyclerViewDataBinder<DescriptiveTextDataBinder.ViewHolder> {
    /**
     * The same data is shown whichever position is requested.
     */
    private ExpandableText descriptionData;

    public DescriptiveTextDataBinder(final RecyclerViewDataBindAdapter dataBindAdapter, final ExpandableText descriptionData) {
        super(dataBindAdapter);
        this.descriptionData = descriptionData;
    }

    @Override
    public ViewHolder newViewHolder(final ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.session_detail_description_expandable, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(final ViewHolder holder, final int position) {
        holder.text.setExpandableData(descriptionData);
        // Runs on every bind, after setExpandableData, so a recycled view gets its links rebuilt
        // from this data; toString() hands NXLinkify plain text without spans.
        NXLinkify.setDescription(descriptionData.getText().toString(), holder.text.getTextView(), holder.itemView.getContext());
    }

    @Override
    public int getItemCount() {
        // The description is always a single row.
        return 1;
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        ExpandableTextView text;

        public ViewHolder(View view) {
            super(view);
            text = (ExpandableTextView) view.findViewById(R.id.session_detail_description_expandable);
            //Allows any links in text to be clickable.
            text.getTextView().setMovementMethod(new SafeLinkMovementMethod());
        }
    }
}
