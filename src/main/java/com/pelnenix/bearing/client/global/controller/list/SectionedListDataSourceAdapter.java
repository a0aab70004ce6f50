package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.global.model.list.ISectionedModel;

/**
 * Wraps a data adapter and draws its section header rows. The wrapped adapter marks a header
 * row by giving it the view type equal to its own getViewTypeCount(); such a row is drawn from
 * headerResId with the model's section title in the headerTitleId text view. Other rows are
 * drawn by the wrapped adapter.
 */
public class SectionedListDataSourceAdapter extends ADataSourceAdapter {

    private final ADataSourceAdapter dataAdapter;
    private final int headerResId;
    private final int headerTitleId;

    public SectionedListDataSourceAdapter(Context context, ADataSourceAdapter dataAdapter, ISectionedModel model,
                                          int headerResId, int headerTitleId) {
        this.dataAdapter = dataAdapter;
        this.headerResId = headerResId;
        this.headerTitleId = headerTitleId;
        setContext(context);
        setModel(model);
    }

    protected boolean isHeader(int position) {
        return dataAdapter.getItemViewType(position) == dataAdapter.getViewTypeCount();
    }

    @Override
    public int getCount() {
        return dataAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return dataAdapter.getItem(position);
    }

    @Override
    public int getViewTypeCount() {
        return dataAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return dataAdapter.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position) && dataAdapter.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isHeader(position)) {
            return dataAdapter.getView(position, convertView, parent);
        }
        View header = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(headerResId, parent, false);
        View title = header.findViewById(headerTitleId);
        if (title instanceof TextView && getModel() instanceof ISectionedModel) {
            ((TextView) title).setText(((ISectionedModel) getModel()).getHeaderStringForPosition(position));
        }
        return header;
    }
}
