/*
 * Serves list rows from a model that may be null, in which case the list is empty, and forwards
 * each model event to an optional delegate. Finish, failure and change redraw the list before
 * forwarding, so the delegate already sees the new rows; start and cancel only forward.
 * Registering with the model is left to the caller, since setModel only stores the reference.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.widget.BaseAdapter;

import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;

/**
 * A list adapter whose rows come from an {@link IModel}. Registered as a delegate of the model,
 * it redraws when the model has loaded or changed, and passes every model event on to its own
 * delegate (usually the fragment showing the list).
 */
public abstract class ADataSourceAdapter extends BaseAdapter implements IModelDelegate {

    private IModel model;
    private IModelDelegate delegate;
    private Context context;

    /**
     * Redraws at once, so setting a null model gives zero rows right away.
     */
    public void setModel(IModel model) {
        this.model = model;
        notifyDataSetChanged();
    }

    @Override
    public IModel getModel() {
        return model;
    }

    public void setDelegate(IModelDelegate delegate) {
        this.delegate = delegate;
    }

    public IModelDelegate getDelegate() {
        return delegate;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return model == null ? 0 : model.getCount();
    }

    @Override
    public Object getItem(int position) {
        return model == null ? null : model.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes when rows before it are inserted or
        // removed.
        return position;
    }

    @Override
    public void modelDidStartLoad(IModel model) {
        if (delegate != null) {
            delegate.modelDidStartLoad(model);
        }
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        notifyDataSetChanged();
        if (delegate != null) {
            delegate.modelDidFinishLoad(model);
        }
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String error) {
        notifyDataSetChanged();
        if (delegate != null) {
            delegate.modelDidFailLoadWithError(model, error);
        }
    }

    /**
     * Like the start of a load, a cancel only forwards; the list is not redrawn.
     */
    @Override
    public void modelDidCancelLoad(IModel model) {
        if (delegate != null) {
            delegate.modelDidCancelLoad(model);
        }
    }

    @Override
    public void modelDidChange(IModel model) {
        notifyDataSetChanged();
        if (delegate != null) {
            delegate.modelDidChange(model);
        }
    }
}
