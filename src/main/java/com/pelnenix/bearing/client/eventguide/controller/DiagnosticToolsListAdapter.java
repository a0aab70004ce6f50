/*
 * Renders the diagnostic tools list, which has three kinds of row: item, section header and
 * divider. Each row uses its own layout, chosen from the item's type string. getView inflates a
 * view or reuses one, caches its text views in a ViewHolder tag, fills them in bindView, and greys
 * out the titles of disabled items. Whether a row can be clicked comes from the item itself.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.controller.DiagnosticToolsListModel.DiagnosticToolsListItem;

public class DiagnosticToolsListAdapter extends ArrayAdapter<DiagnosticToolsListItem> {
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_SECTION = 1;
    private static final int VIEW_TYPE_DIVIDER = 2;

    private LayoutInflater inflater;

    public DiagnosticToolsListAdapter(Context context, DiagnosticToolsListModel listModel) {
        super(context, 0, listModel);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        // Android only passes a convertView that was created for the same view type, so a recycled
        // view already has the right layout.
        int viewType = getItemViewType(position);

        if(convertView == null){
            // get layout type for view
            int layout = R.layout.diagnostic_tool_list_item;
            switch (viewType){
                case VIEW_TYPE_ITEM :
                    break;
                case VIEW_TYPE_SECTION :
                    layout = R.layout.diagnostic_tool_list_item_section;
                    break;
                case VIEW_TYPE_DIVIDER :
                    layout = R.layout.diagnostic_tool_list_item_divider;
                    break;
            }
            // Passing parent without attaching it lets the inflated view use the parent's layout
            // params.
            view = inflater.inflate(layout, parent, false);

            viewHolder = new DiagnosticToolsListAdapter.ViewHolder();
            viewHolder.titleView = (TextView)view.findViewById(R.id.title);
            // findViewById returns null for an id the layout lacks; bindView checks each view for
            // null.
            viewHolder.subtitleView = (TextView)view.findViewById(R.id.subtitle);
            view.setTag(viewHolder);
        } else{
            view = convertView;
            viewHolder = (DiagnosticToolsListAdapter.ViewHolder)view.getTag();
        }

        bindView(viewHolder, position);
        // Both colors are set every time, because a recycled item view may still carry the grey of
        // a row that was disabled before.
        if(viewType == VIEW_TYPE_ITEM){
            // if list item is disabled set the text to be grey
            if(!isEnabled(position)) {
                viewHolder.titleView.setTextColor(getContext().getResources().getColor(R.color.list_selector));
            }
            else{
                viewHolder.titleView.setTextColor(Color.BLACK);
            }
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Any type string other than "item" or "section", including null, is drawn as a divider.
        DiagnosticToolsListItem item = getItem(position);
        String type = item.getType();

        if(DiagnosticToolsListItem.ROW_TYPE_ITEM.equals(type)){
            return VIEW_TYPE_ITEM;
        } else if(DiagnosticToolsListItem.ROW_TYPE_SECTION.equals(type)){
            return VIEW_TYPE_SECTION;
        }

        return VIEW_TYPE_DIVIDER;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of VIEW_TYPE constants; getItemViewType returns 0 to 2, and the
        // list uses this count to size its recycling pools.
        return 3;
    }

    public void bindView(DiagnosticToolsListAdapter.ViewHolder viewHolder, int position) {
        DiagnosticToolsListItem item = getItem(position);

        String title = item.getTitle();
        String subtitle = item.getSubtitle();

        TextView titleView = viewHolder.titleView;
        TextView subtitleView = viewHolder.subtitleView;

        if(titleView != null){
            titleView.setText(title);
        }

        if(subtitleView != null){
            // An empty or null subtitle collapses the view so it takes no space. It is made
            // visible again otherwise, because a recycled view may have been hidden.
            if(TextUtils.isEmpty(subtitle)){
                subtitleView.setVisibility(View.GONE);
            }else{
                subtitleView.setText(subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean isEnabled(int position) {
        DiagnosticToolsListItem item = getItem(position);
        return item.isEnabled();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row, so section and divider rows
        // cannot be tapped.
        return false;
    }

    static class ViewHolder {
        TextView titleView;
        TextView subtitleView;
    }
}
