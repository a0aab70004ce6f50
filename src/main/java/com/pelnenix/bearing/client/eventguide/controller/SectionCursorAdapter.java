package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor adapter that puts a section header before each run of rows with the same value in the
 * group column (the cursor must be sorted by it). Header rows show formatGroup(value) in the
 * header layout; getItem gives the group value for a header and the positioned cursor for a row.
 */
public abstract class SectionCursorAdapter extends CursorAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    private final int headerLayout;
    private final int groupColumn;
    /** For each list position: the group value (a header) or the cursor position (an Integer). */
    private final List<Object> positions = new ArrayList<Object>();

    public SectionCursorAdapter(Context context, Cursor cursor, int headerLayout, int groupColumn) {
        super(context, cursor, 0);
        this.headerLayout = headerLayout;
        this.groupColumn = groupColumn;
        buildSections();
    }

    /** The header text of a group; the group value itself unless overridden. */
    public String formatGroup(String group) {
        return group;
    }

    private void buildSections() {
        positions.clear();
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        String previous = null;
        for (int i = 0; i < cursor.getCount(); i++) {
            if (!cursor.moveToPosition(i)) {
                break;
            }
            String group = cursor.getString(groupColumn);
            if (i == 0 || (group == null ? previous != null : !group.equals(previous))) {
                positions.add(group == null ? "" : group);
            }
            positions.add(Integer.valueOf(i));
            previous = group;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        buildSections();
        super.notifyDataSetChanged();
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = super.swapCursor(newCursor);
        buildSections();
        super.notifyDataSetChanged();
        return old;
    }

    private boolean isHeader(int position) {
        return !(positions.get(position) instanceof Integer);
    }

    @Override
    public int getCount() {
        return (getCursor() == null || getCursor().isClosed()) ? 0 : positions.size();
    }

    @Override
    public Object getItem(int position) {
        if (isHeader(position)) {
            return positions.get(position);
        }
        return super.getItem((Integer) positions.get(position));
    }

    @Override
    public long getItemId(int position) {
        return isHeader(position) ? -1 - position : super.getItemId((Integer) positions.get(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isHeader(position)) {
            return super.getView((Integer) positions.get(position), convertView, parent);
        }
        View header = (convertView != null) ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(headerLayout, parent, false);
        TextView title = (header instanceof TextView) ? (TextView) header : (TextView) header.findViewById(R.id.list_header_title);
        if (title != null) {
            title.setText(formatGroup((String) positions.get(position)));
        }
        return header;
    }
}
