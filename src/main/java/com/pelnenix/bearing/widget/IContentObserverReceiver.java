package com.pelnenix.bearing.widget;

/**
 * A fragment told when the content of the active event changed. Called off the main thread.
 */
public interface IContentObserverReceiver {

    void receiveContentChanged();
}
