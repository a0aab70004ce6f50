package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Receives taps on the session detail button bar: 0 note, 1 reminder, 2 add to schedule,
 * 3 bookmark, 4 photo.
 */
public interface SessionDetailMainCallback {
    void bottomButtonClicked(int buttonIndex);
}
