package com.pelnenix.bearing.client.multiselect;

import android.os.Parcelable;

import java.util.Collection;

/**
 * Keeps the items selected in a multi-select list and tells a callback about the selection. It
 * is Parcelable so a selection survives the recreation of its screen; the callback is not kept
 * and has to be set again after a restore.
 *
 * @param <T> the type of the selectable items
 */
public abstract class AListItemMultiSelectHandler<T> implements Parcelable {

    /**
     * Told when the selection changes and when the action on the selected items is confirmed.
     */
    public interface ListSelectionCallback {
        void onConfirmAction(AListItemMultiSelectHandler<?> handler);

        void onToggleSelection(AListItemMultiSelectHandler<?> handler);
    }

    private ListSelectionCallback callback;

    public void setCallback(ListSelectionCallback callback) {
        this.callback = callback;
    }

    /**
     * Selects the item when it is not selected, otherwise unselects it; the callback is told.
     */
    public abstract void toggleSelection(T item);

    public abstract boolean containsItem(T item);

    public abstract boolean isEmpty();

    public abstract int size();

    public abstract Collection<T> getSelectedItems();

    /**
     * Empties the selection without telling the callback.
     */
    public abstract void clear();

    /**
     * Acts on the selected items: each is passed to {@link #deleteItem}, the callback confirms the
     * action, then the selection is emptied.
     */
    public void deleteItemsInQueue() {
        for (T item : getSelectedItems()) {
            deleteItem(item);
        }
        if (callback != null) {
            callback.onConfirmAction(this);
        }
        clear();
    }

    /**
     * Deletes one selected item; does nothing unless a subclass deletes its items itself.
     */
    protected void deleteItem(T item) {
    }

    /**
     * Tells the callback that the selection changed.
     */
    public void notifyCallback() {
        if (callback != null) {
            callback.onToggleSelection(this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
