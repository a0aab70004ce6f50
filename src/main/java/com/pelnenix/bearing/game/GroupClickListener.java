/*
 * Passes taps on a group header in an expandable list to the progress fragment, so it can resize
 * the list's height for that group.
 */
package com.pelnenix.bearing.game;

import android.view.View;
import android.widget.ExpandableListView;

class GroupClickListener implements ExpandableListView.OnGroupClickListener{

    final MyProgressFragment fragment;

    GroupClickListener(MyProgressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                long id) {

        fragment.setListViewHeight(parent, groupPosition);

        // False keeps the list's default expand or collapse.
        return false;
    }
}
