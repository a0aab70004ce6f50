/*
 * Supplies a single header row to the adapter, showing text that is fixed when the binder is
 * constructed.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;

public class SectionHeaderDataBinder extends RecyclerViewDataBinder<SectionHeaderDataBinder.ViewHolder> {

    private String text;

    public SectionHeaderDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, String text) {
        super(dataBindAdapter);
        this.text = text;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_session_detail_header_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // The position is ignored because the binder adds exactly one row; the text cannot change
        // after construction, as there is no setter.
        holder.headerText.setText(text);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * An inner, non-static class, unlike the holders of the other binders, so each instance keeps
     * a reference to its enclosing binder.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        TextView headerText;

        public ViewHolder(View view) {
            super(view);
            headerText = (TextView) view.findViewById(R.id.view_session_detail_section_header_text);
        }
    }
}
