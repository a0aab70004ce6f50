/*
 * Holds the notes as one list that is only ever replaced whole. loadWithMore builds a fresh list
 * from the note records, pairs each with the shared-item name of its entity, then swaps it in and
 * calls didChange. The model also round-trips through a Parcel by writing the count and then each
 * note's item and name. A restored model is marked loaded without reading the database.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's notes, most recently updated first, each with the name of the item it is about.
 */
public class MyNotesModel extends Model<List<MyNotesModel.MyNote>> implements Parcelable {

    /** A note and the name of the entity it is about. */
    public static class MyNote {
        private final CompassItem compassItem;
        private final String name;

        public MyNote(CompassItem compassItem, String name) {
            this.compassItem = compassItem;
            this.name = name;
        }

        public CompassItem getCompassItem() {
            return compassItem;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Starts as an empty list so getCount is 0 before the first load. Readers copy the reference
     * once and work on that snapshot.
     */
    private volatile List<MyNote> notes = Collections.emptyList();

    public MyNotesModel() {
        super();
    }

    protected MyNotesModel(Parcel in) {
        // Reads must follow writeToParcel's order exactly: the count, then per note the item and
        // its name.
        List<MyNote> restored = new ArrayList<MyNote>();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CompassItem item = in.readParcelable(CompassItem.class.getClassLoader());
            restored.add(new MyNote(item, in.readString()));
        }
        notes = restored;
        setState(ModelState.loaded);
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public MyNote getItem(int position) {
        // Bounds are checked on the same snapshot that is read. A position outside it, such as 3
        // in a list of 3, gives null rather than an exception.
        List<MyNote> current = notes;
        return (position >= 0 && position < current.size()) ? current.get(position) : null;
    }

    /** Reads the notes from the database (may run off the main thread). */
    @Override
    public void loadWithMore(boolean more) {
        List<MyNote> loaded = new ArrayList<MyNote>();
        for (CompassItem note : CompassItem.NoteFactory.getNotes()) {
            loaded.add(new MyNote(note, SocialSharingHandler.getSharedItemName(note.getEntityTableName(), note.getEntityRecordOid())));
        }
        notes = loaded;
        didChange();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        List<MyNote> current = notes;
        dest.writeInt(current.size());
        for (MyNote note : current) {
            dest.writeParcelable(note.getCompassItem(), flags);
            dest.writeString(note.getName());
        }
    }

    public static final Parcelable.Creator<MyNotesModel> CREATOR = new Parcelable.Creator<MyNotesModel>() {
        @Override
        public MyNotesModel createFromParcel(Parcel in) {
            return new MyNotesModel(in);
        }

        @Override
        public MyNotesModel[] newArray(int size) {
            return new MyNotesModel[size];
        }
    };
}
