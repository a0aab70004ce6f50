package com.pelnenix.bearing.client.eventguide.list.loader;

import android.database.Cursor;

import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * A model whose rows are the rows of a database cursor. Subclasses run the query and turn the
 * current cursor row into an item.
 *
 * @param <T> the type of the items made from the rows
 */
public abstract class CursorModel<T> extends Model<Cursor> implements Cloneable {

    private Cursor cursor;

    /**
     * Runs the query for this model's rows. Called off the main thread.
     */
    protected abstract Cursor query();

    /**
     * Makes the item for the row the cursor is positioned on.
     */
    protected abstract T itemForCursor(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public T getItem(int position) {
        if (getCount() == 0 || !cursor.moveToPosition(position)) {
            return null;
        }
        return itemForCursor(cursor);
    }

    /**
     * Runs the query now and keeps its rows; the previous cursor is closed.
     */
    @Override
    public void loadWithMore(boolean more) {
        didStartLoad();
        Cursor old = cursor;
        cursor = query();
        if (old != null && old != cursor) {
            old.close();
        }
        didFinishLoad();
    }

    /**
     * A loaded copy of this model that holds the given cursor, with no delegates. The loader
     * hands out such a copy for each load, so every load reaches its callbacks as new data.
     */
    @SuppressWarnings("unchecked")
    CursorModel<T> copyWithCursor(Cursor cursor) {
        try {
            CursorModel<T> copy = (CursorModel<T>) clone();
            copy.cursor = cursor;
            copy.clearDelegates();
            copy.setState(ModelState.loaded);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }
}
