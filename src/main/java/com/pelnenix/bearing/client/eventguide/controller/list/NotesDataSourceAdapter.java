package com.pelnenix.bearing.client.eventguide.controller.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.model.list.MyNotesModel;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledTextView;

/**
 * DataSourceAdapter for providing View Representations for MyNotes List Items.
 */
public class NotesDataSourceAdapter extends ADataSourceAdapter {

    //Selection Handler for the List View
    private static ListItemSelectionHandler<CompassItem> handler;

    /**
     * @param handler ListItemSelectionHandler
     */
    public NotesDataSourceAdapter(ListItemSelectionHandler<CompassItem> handler) {
        // The handler is static. Each new adapter replaces it for all instances, and the static
        // click classes below read it directly.
        NotesDataSourceAdapter.handler = handler;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MyNotesModel.MyNote note = (MyNotesModel.MyNote) getModel().getItem(position);

        MyNotesListItemView itemView;

        // If we need to make a new view, use the desired row layout
        if (convertView == null) {
            // A new row keeps its holder in the tag, so a recycled row can reuse the holder's
            // fields.
            itemView = new MyNotesListItemView(this);
            convertView = itemView.initView(parent);
            convertView.setTag(itemView);

        } else {
            itemView = (MyNotesListItemView) convertView.getTag();
        }

        // Sets up view for each object in Note
        itemView.setupView(note);

        // Both branches set the selected state, because recycled rows keep the previous item's
        // highlight.
        if (convertView.findViewById(R.id.cc_my_notes_card_container) != null) {
            if (handler != null && !handler.isEmpty() && handler.containsItem(note.getCompassItem())) {
                convertView.findViewById(R.id.cc_my_notes_card_container).setSelected(true);
            } else {
                convertView.findViewById(R.id.cc_my_notes_card_container).setSelected(false);
            }
        }

        return convertView;

    }

    /**
     * The View that represents a MyNote Object.
     */
    public static class MyNotesListItemView {
        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_notes;

        private View noteView;
        private StyledTextView noteText;
        private StyledTextView notificationTimeElapsed;
        private StyledTextView noteContext;

        private NotesDataSourceAdapter adapter;

        public MyNotesListItemView(NotesDataSourceAdapter adapter) {
            this.adapter = adapter;
        }

        public View initView(ViewGroup parent) {
            // With a null root, the layout params of the layout's root element are not applied.
            noteView = LayoutInflater.from(parent.getContext()).inflate(LAYOUT_RESOURCE_ID, null);
            noteText = (StyledTextView) noteView.findViewById(R.id.cc_my_notes_text);
            notificationTimeElapsed = (StyledTextView) noteView.findViewById(R.id.cc_my_notes_time_elapsed);
            noteContext = (StyledTextView) noteView.findViewById(R.id.cc_my_notes_context);

            return noteView;
        }

        public void setupView(MyNotesModel.MyNote note) {
            CompassItem compassItem = note.getCompassItem();
            noteText.setText(compassItem.getMessage());
            noteText.setTag(compassItem);
            // New listeners on every bind, so a recycled row acts on its current note and not the
            // one it showed before.
            MyNotesClick click = new MyNotesClick(adapter, note);
            noteText.setOnClickListener(click);
            noteText.setOnLongClickListener(click);


            notificationTimeElapsed.setText(DateUtility.getElapsedTimeInSmartFormat(compassItem.getUpdatedAt()));
            notificationTimeElapsed.setOnClickListener(click);
            notificationTimeElapsed.setOnLongClickListener(click);

            noteContext.setText(note.getName());

            // The context label opens the item the note is attached to, not the note itself.
            MyNotesContextClick contextClick = new MyNotesContextClick(adapter, note);
            noteContext.setOnClickListener(contextClick);
            noteContext.setOnLongClickListener(contextClick);

        }

    }

    public void toggleSelection(MyNotesModel.MyNote note) {
        handler.toggleSelection(note.getCompassItem());
        // Redraws the rows so the highlight follows the new selection.
        notifyDataSetChanged();
    }

    /**
     * When the list is updated the selection handler is notified as well
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The selection handler is told about every data change, including each toggle.
        handler.notifyCallback();
    }

    /**
     * Handles the Onclick listener to handle the context click and navigate to the detail view of the item for the note
     */
    public static class MyNotesContextClick implements View.OnClickListener, View.OnLongClickListener {
        MyNotesModel.MyNote note;
        NotesDataSourceAdapter adapter;

        MyNotesContextClick(NotesDataSourceAdapter adapter, MyNotesModel.MyNote model) {
            note = model;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            CompassItem item = note.getCompassItem();
            String entityTableName = item.getEntityTableName();
            String entityOid = item.getEntityRecordOid();
            SyncObject syncObject;

            // The attendee object does not use the same oid, we have to get it with the contact_id field
            if ("attendees".equalsIgnoreCase(entityTableName)) {
                syncObject = SyncObject.findFirstByField(Attendee.class, "contact_id", entityOid);
            } else {
                syncObject = SyncObject.findFirstByOid(EntityMetadata.modelClassForTableName(entityTableName), entityOid);
            }

            // If the referenced record cannot be found, the tap does nothing, not even a selection
            // toggle.
            if (syncObject != null) {
                // If there are items selected, then the click on the text action should alter the selection rather than follow the nxurl
                if (handler.isEmpty()) {
                    String nxUrl = SocialSharingHandler.getNxUrlForContext(entityTableName, entityOid);
                    if (nxUrl != null) {
                        Navigator.getInstance().openUrl(nxUrl, v.getContext());
                    }
                } else {
                    adapter.toggleSelection(note);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press always toggles, even with nothing selected yet. Returning true consumes
            // it, so no click follows.
            adapter.toggleSelection(note);
            return true;
        }
    }

    /**
     * Handles on Click action for all non-nx link actions,
     * this will either toggle the selection if there are currently selected items or it will follow the nxlink
     */
    public static class MyNotesClick implements View.OnClickListener, View.OnLongClickListener {

        MyNotesModel.MyNote note;
        NotesDataSourceAdapter adapter;

        MyNotesClick(NotesDataSourceAdapter adapter, MyNotesModel.MyNote model) {
            note = model;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            CompassItem item = note.getCompassItem();
            String oid = item.getOid();

            // A note without an oid ignores taps, though a long press still selects it.
            if (oid != null) {
                // If there are items selected, then the click on the text action should alter the selection rather than follow the nxurl
                if (handler.isEmpty()) {
                    String nxUrl = SocialSharingHandler.getNxUrlForNote(oid);
                    if (nxUrl != null) {
                        Navigator.getInstance().openUrl(nxUrl, v.getContext());
                    }
                } else {
                    adapter.toggleSelection(note);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            adapter.toggleSelection(note);
            return true;
        }
    }
}
