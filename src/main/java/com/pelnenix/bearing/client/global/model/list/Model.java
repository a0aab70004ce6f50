/*
 * Holds a load state and tells every registered delegate about each load event, switching to the
 * main thread when called from another one. The did methods set the state first, on the caller's
 * thread, and only then notify, so a delegate reading getState sees the new state or a later one.
 * didChange notifies without touching the state, and setState changes it without notifying anyone.
 * Subclasses supply the rows, and hasMore is false unless overridden.
 */
package com.pelnenix.bearing.client.global.model.list;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the list models. It keeps the load state and tells the delegates about each change of
 * it; the delegates are always called on the main thread, because they are mostly adapters.
 *
 * @param <T> the type of the data the model holds
 */
public abstract class Model<T> implements IModel {

    public enum ModelState {
        needsReload,
        loading,
        loaded,
        error,
        cancelled
    }

    private ModelState state = ModelState.needsReload;
    /**
     * A copy-on-write list lets a delegate add or remove delegates while a notification loop runs
     * over it, without an exception; the loop sees the list as it was when it began.
     */
    private List<IModelDelegate> delegates = new CopyOnWriteArrayList<>();

    public ModelState getState() {
        return state;
    }

    public void setState(ModelState state) {
        this.state = state;
    }

    @Override
    public boolean isLoaded() {
        return state == ModelState.loaded;
    }

    public boolean isLoading() {
        return state == ModelState.loading;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    @Override
    public void addDelegate(IModelDelegate delegate) {
        // Null and a delegate already in the list (by equals) are ignored, so a delegate is called
        // once per event.
        if (delegate != null && !delegates.contains(delegate)) {
            delegates.add(delegate);
        }
    }

    @Override
    public void removeDelegate(IModelDelegate delegate) {
        delegates.remove(delegate);
    }

    /**
     * Gives this model an empty delegate list of its own (for copies made with clone()).
     */
    protected void clearDelegates() {
        // A clone would otherwise share this list with its source, so each would notify the
        // other's delegates.
        delegates = new CopyOnWriteArrayList<>();
    }

    public void didStartLoad() {
        state = ModelState.loading;
        notifyDelegates(new Call() {
            public void on(IModelDelegate d) { d.modelDidStartLoad(Model.this); }
        });
    }

    public void didFinishLoad() {
        state = ModelState.loaded;
        notifyDelegates(new Call() {
            public void on(IModelDelegate d) { d.modelDidFinishLoad(Model.this); }
        });
    }

    public void didFailLoadWithError(final String error) {
        state = ModelState.error;
        notifyDelegates(new Call() {
            public void on(IModelDelegate d) { d.modelDidFailLoadWithError(Model.this, error); }
        });
    }

    public void didCancelLoad() {
        state = ModelState.cancelled;
        notifyDelegates(new Call() {
            public void on(IModelDelegate d) { d.modelDidCancelLoad(Model.this); }
        });
    }

    public void didChange() {
        notifyDelegates(new Call() {
            public void on(IModelDelegate d) { d.modelDidChange(Model.this); }
        });
    }

    private interface Call {
        void on(IModelDelegate delegate);
    }

    private void notifyDelegates(final Call call) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                for (IModelDelegate delegate : delegates) {
                    call.on(delegate);
                }
            }
        };
        // On the main thread the delegates run before this returns. From any other thread they run
        // later, and the list is read only when the posted task runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }
}
