/*
 * Shows each beacon history row as a single line of text in a stock list item. The line names the
 * region and adds whichever of its entered, exited and notified times are present.
 */
package com.pelnenix.bearing.beacons;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;

class BeaconHistoryAdapter extends CursorAdapter {

    final BeaconHistoryActivity activity;

    BeaconHistoryAdapter(BeaconHistoryActivity activity, Context context, Cursor c, int flags) {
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
        StringBuilder sb = new StringBuilder();
        sb.append("Region " + cursor.getString(cursor.getColumnIndex("region")));
        // Each time is optional and a SQL NULL column is skipped, so a row with only an entry time
        // reads "Region r1 entered" followed by the date. Values are epoch milliseconds, formatted
        // in the device's default date-time style.
        if (!cursor.isNull(cursor.getColumnIndex("entered"))) {
            sb.append(" entered " + DateFormat.getDateTimeInstance().format(cursor.getLong(cursor.getColumnIndex("entered"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("exited"))) {
            sb.append(" exited " + DateFormat.getDateTimeInstance().format(cursor.getLong(cursor.getColumnIndex("exited"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("notified"))) {
            sb.append(" notified " + DateFormat.getDateTimeInstance().format(cursor.getLong(cursor.getColumnIndex("notified"))));
        }

        // The stock simple_list_item_1 layout exposes its text view as android.R.id.text1.
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        tv.setText(sb.toString());

    }
}
