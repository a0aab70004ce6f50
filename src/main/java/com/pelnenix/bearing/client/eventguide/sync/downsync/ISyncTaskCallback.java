package com.pelnenix.bearing.client.eventguide.sync.downsync;

/**
 * Receives what a sync task produces: the list of changed table names or an Integer state.
 */
public interface ISyncTaskCallback {

    void sendMessage(Object obj);
}
