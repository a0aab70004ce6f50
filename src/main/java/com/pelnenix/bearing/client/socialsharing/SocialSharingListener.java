package com.pelnenix.bearing.client.socialsharing;

/**
 * Told by SocialSharingHandler about notes and photos being shared, e.g. to refresh a list or show
 * progress.
 */
public interface SocialSharingListener {

    void onNoteShared();

    void onNoteDeleted();

    void onPhotoShareStarted();

    void onPhotoShareFinished();
}
