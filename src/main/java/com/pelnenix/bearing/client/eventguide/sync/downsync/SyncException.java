package com.pelnenix.bearing.client.eventguide.sync.downsync;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * A sync request failed: the hub answered with an error or the answer could not be read.
 */
public class SyncException extends Exception {

    private HubError hubError;

    public SyncException(String message) {
        super(message);
    }

    public SyncException(Throwable cause) {
        super(cause);
    }

    public SyncException(HubError hubError) {
        super(hubError != null ? hubError.getHubErrorMessage() : null);
        this.hubError = hubError;
    }

    public HubError getHubError() {
        return hubError;
    }
}
