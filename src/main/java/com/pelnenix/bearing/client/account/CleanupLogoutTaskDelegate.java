package com.pelnenix.bearing.client.account;

/**
 * Told on the main thread when the sign-out cleanup has finished.
 */
public interface CleanupLogoutTaskDelegate {

    void cleanupFinished();
}
