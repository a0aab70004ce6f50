/*
 * Builds a simple note editor in code: a vertical layout with a text box and a save button. The
 * text box is prefilled from the stored note for the entity named by the tableName and oid
 * arguments. On save, the trimmed text is wrapped in a NOTE SharedItem and passed to
 * SocialSharingHandler.share. The existing note's oid and creation time are copied in when a note
 * exists. The fragment then pops itself off the back stack. arg() rereads the argument bundle on
 * every call, so no arguments are cached in fields.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.NoteManager;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.socialsharing.SharedItem;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;

/**
 * The note editor of a detail page's note button (nx://notesEdit?tableName=&oid=): the user's
 * note on the entity, saved (created or updated) through the sharing handler, which keeps it in
 * the database and sends it to the hub.
 */
public class MyNoteEditFragment extends Fragment {

    private EditText text;

    /**
     * Returns null when there is no argument bundle or the key is missing, so NoteManager and the
     * shared item may receive a null table name or oid.
     */
    private String arg(String key) {
        return getArguments() != null ? getArguments().getString(key) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(com.pelnenix.appGOz5rjFBqK.R.dimen.padding_standard);
        layout.setPadding(padding, padding, padding, padding);

        text = new EditText(inflater.getContext());
        text.setId(com.pelnenix.appGOz5rjFBqK.R.id.note_edit_text);
        text.setHint(R.string.note_edit_hint);
        CompassItem note = new NoteManager(arg("tableName"), arg("oid")).getNote();
        // The text is prefilled only on first creation; after recreation, the EditText restores
        // the user's unsaved typing itself because it has an id.
        if (note != null && savedInstanceState == null) {
            text.setText(note.getMessage());
        }
        layout.addView(text);

        Button save = new Button(inflater.getContext());
        save.setId(com.pelnenix.appGOz5rjFBqK.R.id.note_edit_save);
        save.setText(R.string.note_edit_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        layout.addView(save);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is set in onStart, so it is applied again each time the fragment becomes
        // visible.
        getActivity().setTitle(SocialSharingHandler.getSharedItemName(arg("tableName"), arg("oid")));
    }

    private void save() {
        String message = text.getText().toString().trim();
        // Empty or whitespace-only input returns without saving and leaves the editor open, so a
        // stored note cannot be cleared from here.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        CompassItem note = new NoteManager(arg("tableName"), arg("oid")).getNote();
        SharedItem item = new SharedItem();
        // Copying the existing note's oid and creation time links this save to that note; with no
        // stored note, both are left unset on the item.
        if (note != null) {
            item.setOid(note.getOid());
            item.setDateTaken(note.getCreatedAt());
        }
        item.setEntityTableName(arg("tableName"));
        item.setEntityOid(arg("oid"));
        item.setShareType(CompassItem.ShareType.NOTE);
        item.setMessage(message);
        new SocialSharingHandler().share(item);
        // The editor closes right after share is called, without waiting for any result from it.
        getFragmentManager().popBackStack();
    }
}
