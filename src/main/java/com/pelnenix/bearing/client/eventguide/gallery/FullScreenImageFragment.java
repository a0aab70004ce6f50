package com.pelnenix.bearing.client.eventguide.gallery;

import android.support.v4.app.Fragment;

/**
 * Base of screens drawn over a full-screen background image, such as the tablet home screen.
 */
public class FullScreenImageFragment extends Fragment {
}
