package com.pelnenix.bearing.client.eventguide.list.loader;

/**
 * Receives the results of a full text search loader.
 */
public interface FTSCallback {

    /**
     * @param result   the loaded result (a Cursor for full text search)
     * @param loaderID the id of the loader that produced it
     */
    void onLoaderResult(Object result, int loaderID);

    void onLoaderReset();
}
