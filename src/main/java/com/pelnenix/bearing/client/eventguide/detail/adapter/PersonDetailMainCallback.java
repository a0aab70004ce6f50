/*
 * Receives taps on person detail buttons, identified by index.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

public interface PersonDetailMainCallback {
    void bottomButtonClicked(int buttonIndex);
}
