package com.pelnenix.bearing.client.global.model.list;

/**
 * A list data source that loads itself and reports its progress to its delegates.
 */
public interface IModel {

    int getCount();

    Object getItem(int position);

    boolean isEmpty();

    boolean isLoaded();

    boolean hasMore();

    void loadWithMore(boolean more);

    void addDelegate(IModelDelegate delegate);

    void removeDelegate(IModelDelegate delegate);
}
