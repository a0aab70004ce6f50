/*
 * Shows each beacon region row as a block of text in a stock list item. The name comes first,
 * followed by indented lines for the region oid, beacon id, start and end, proximity, notify rule
 * and URL.
 */
package com.pelnenix.bearing.beacons;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

class BeaconRegionsAdapter extends CursorAdapter {

    final BeaconRegionsActivity activity;

    BeaconRegionsAdapter(BeaconRegionsActivity activity, Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.activity = activity;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String region = cursor.getString(cursor.getColumnIndex("oid"));
        String start_at = cursor.getString(cursor.getColumnIndex("start_at"));
        String end_at = cursor.getString(cursor.getColumnIndex("end_at"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String proximity = cursor.getString(cursor.getColumnIndex("proximity"));
        String notify = cursor.getString(cursor.getColumnIndex("notify_when"));

        String uuid = cursor.getString(cursor.getColumnIndex("beacon_id_uuid"));
        // Major and minor are read as ints and joined to the UUID with colons, so major 1 and
        // minor 7 give the UUID followed by ":1:7".
        Integer major = cursor.getInt(cursor.getColumnIndex("beacon_id_major"));
        Integer minor = cursor.getInt(cursor.getColumnIndex("beacon_id_minor"));

        String url = cursor.getString(cursor.getColumnIndex("url"));

        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        // Columns are joined as they are, without formatting. If a column reads back as null, the
        // word null appears in its place. Start and end are shown as their stored strings and are
        // not parsed as dates.
        tv.setText(name
                + "\n    Region: " + region
                + "\n    Beacon ID: " + uuid + ":" + major + ":" + minor
                + "\n    Start: " + start_at
                + "\n    End: " + end_at
                + "\n    Proximity: " + proximity
                + "\n    Notify: " + notify
                + "\n    URL: " + url
        );
    }
}
