/*
 * Colors the text of a spinner's selected view black each time a selection is made. The owner
 * passed in is stored but never used here.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class DebugSmartNetworkingSpinnerListener implements AdapterView.OnItemSelectedListener {
    final Object owner;

    DebugSmartNetworkingSpinnerListener(Object owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
            int pos, long id) {
        if (parent.getChildCount() == 0){
            return; //No child view to color yet.
        }
        ((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {
    }
}
