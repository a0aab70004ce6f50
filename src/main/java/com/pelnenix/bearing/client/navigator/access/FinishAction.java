package com.pelnenix.bearing.client.navigator.access;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * What to do once an access step (such as joining the attendee list) has finished.
 */
public interface FinishAction {
    void finishedWithSuccess();

    void finishedWithFailure(HubError hubError);
}
