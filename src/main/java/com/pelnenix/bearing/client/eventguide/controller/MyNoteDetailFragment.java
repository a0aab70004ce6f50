/*
 * Looks up the note given by the "oid" argument and lays out its fields as plain text lines in a
 * column. The lines are the shared name of the item the note refers to, the time elapsed since its
 * last update, and its message. Missing arguments, a missing oid or no matching record all lead to
 * the single no-notes line.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.util.date.DateUtility;

/**
 * One of the user's notes (nx://notesDetail?oid=..): the item it is about, when it was last
 * updated and its text. A note that is gone shows the no-notes text.
 */
public class MyNoteDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No arguments or no "oid" skip the lookup and fall through to the no-notes text.
        String oid = (getArguments() != null) ? getArguments().getString("oid") : null;
        CompassItem note = (oid != null) ? SyncObject.findFirstByOid(CompassItem.class, oid) : null;

        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // The padding comes from the app's dimension resource, which lives in a different R class
        // than the strings.
        int padding = getResources().getDimensionPixelSize(com.pelnenix.appGOz5rjFBqK.R.dimen.padding_standard);
        layout.setPadding(padding, padding, padding, padding);
        if (note == null) {
            addText(layout, getString(R.string.my_notes_no_data));
        } else {
            // The item's name is resolved from the note's entity table name and record oid.
            addText(layout, SocialSharingHandler.getSharedItemName(note.getEntityTableName(), note.getEntityRecordOid()));
            addText(layout, DateUtility.getElapsedTimeInSmartFormat(note.getUpdatedAt()));
            addText(layout, note.getMessage());
        }
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getString(R.string.cc_notes));
    }

    /**
     * Each call appends one unstyled TextView, so the order of calls is the order on screen.
     */
    private static void addText(LinearLayout layout, String text) {
        TextView view = new TextView(layout.getContext());
        view.setText(text);
        layout.addView(view);
    }
}
