package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A selection kept as a list, in selection order. A subclass supplies the Parcelable CREATOR,
 * built on the Parcel constructor here (the items are written with Parcel.writeList).
 *
 * @param <T> the type of the selectable items
 */
public abstract class ListItemSelectionHandler<T> extends AListItemMultiSelectHandler<T> {

    private final List<T> selected;

    protected ListItemSelectionHandler() {
        selected = new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    protected ListItemSelectionHandler(Parcel in) {
        selected = in.readArrayList(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(selected);
    }

    @Override
    public void toggleSelection(T item) {
        if (!selected.remove(item)) {
            selected.add(item);
        }
        notifyCallback();
    }

    @Override
    public boolean containsItem(T item) {
        return selected.contains(item);
    }

    @Override
    public boolean isEmpty() {
        return selected.isEmpty();
    }

    @Override
    public int size() {
        return selected.size();
    }

    @Override
    public Collection<T> getSelectedItems() {
        return new ArrayList<>(selected);
    }

    @Override
    public void clear() {
        selected.clear();
    }
}
